/*
 * Robolectric tests of User objects built straight from fastjson objects, covering display names,
 * trainer ids and Java serialization. The user helper parses relaxed JSON with single quotes and
 * unquoted keys.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void displayNameJoinsTheNamesOrFallsBackToTheNickname() {
        // The display name joins first and last names with a space and skips empty parts. The
        // nickname is used only when both names are empty, and with nothing set the result is the
        // empty string.
        assertEquals("Ann Lee", user("{first_name: 'Ann', last_name: 'Lee', nickname: 'annie'}").getDisplayName());
        assertEquals("Ann", user("{first_name: 'Ann', nickname: 'annie'}").getDisplayName());
        assertEquals("Lee", user("{first_name: '', last_name: 'Lee'}").getDisplayName());
        assertEquals("annie", user("{first_name: '', last_name: '', nickname: 'annie'}").getDisplayName());
        assertEquals("", user("{}").getDisplayName());
    }

    @Test
    public void onlyTheDefaultTrainerCountsAsNoAssignedTrainer() {
        // default_trainer_id is 1
        assertEquals(Arrays.asList(1L), user("{}").getTrainerIds());
        // A missing trainer_ids and an empty one both give the list [1].
        assertEquals(Arrays.asList(1L), user("{trainer_ids: []}").getTrainerIds());
        // hasAssignedTrainer is false only when 1 is the sole id. Any other id counts, whether
        // alone or beside 1.
        assertFalse(user("{trainer_ids: [1]}").hasAssignedTrainer());
        assertTrue(user("{trainer_ids: [2]}").hasAssignedTrainer());
        assertTrue(user("{trainer_ids: [1, 2]}").hasAssignedTrainer());
    }

    @Test
    public void aUserWithRepMaxesSerializes() throws IOException {
        // The test passes if writeObject throws no NotSerializableException, so whatever a User
        // holds for its rep maxes must be Serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(user("{rep_maxes: [{exercise_id: 2, reps: 5, weight: 80}]}"));
    }

    private static User user(String json) {
        return new User(JSON.parseObject(json));
    }
}
