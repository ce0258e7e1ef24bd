/*
 * Deletes a list of persons through Database off the UI thread; the single-person constructor
 * wraps its argument in a one-element list, and nothing happens until execute is called.
 */
package com.zalririx.peekaboo.task;

import android.os.AsyncTask;

import com.zalririx.peekaboo.db.Database;
import com.zalririx.peekaboo.model.Person;

import java.util.Arrays;
import java.util.List;

public class DeletePersonsDBTask extends AsyncTask<Void, Void, Void> {

    private List<Person> persons;

    public DeletePersonsDBTask(Person person) {
        this(Arrays.asList(person));
    }

    public DeletePersonsDBTask(List<Person> persons) {
        this.persons = persons;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Database.getInstance().deletePersons(persons);
        return null;
    }
}
