/*
 * Writes one or more persons through Database.writePersons on a background thread; a single person
 * is wrapped into a fixed-size one-element list, and the task does nothing until executed.
 */
package com.zalririx.peekaboo.task;

import android.os.AsyncTask;

import com.zalririx.peekaboo.db.Database;
import com.zalririx.peekaboo.model.Person;

import java.util.Arrays;
import java.util.List;

public class WritePersonDBTask extends AsyncTask<Void, Void, Void> {
    private List<Person> persons;

    public WritePersonDBTask(Person person) {
        this(Arrays.asList(person));
    }

    public WritePersonDBTask(List<Person> persons) {
        this.persons = persons;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Database.getInstance().writePersons(persons);
        return null;
    }
}
