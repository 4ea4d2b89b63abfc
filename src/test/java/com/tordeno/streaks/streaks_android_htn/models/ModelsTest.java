/*
 * Builds models from JSON literals, passes them through toJson, parcels and the preferences store,
 * and checks that fields, nested models and resource paths come back. It also pins the body sent
 * to the server for commitments and challenges. It covers sorting a mixed list, commitment lookup
 * by start, UTC storage of reminder times, and how a collection merges a refresh. The default time
 * zone that one test changes is restored after each test.
 */
package com.tordeno.streaks.streaks_android_htn.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordeno.streaks.streaks_android_htn.utils.HTPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** JSON and parcel round trips of the models, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * A start shared by several tests and nested inside commitments and challenges. Its id 3 is
     * what the commitment sends as start_id.
     */
    private static final String START = "{\"id\":3,\"name\":\"Drink Water\",\"snippet\":\"A glass\",\"description\":\"d\","
            + "\"category\":\"Eat\",\"image_url\":\"/img/DrinkWater_640x320.jpg\",\"suggested_frequency\":1}";

    /**
     * Rewinding to position 0 is needed before reading; otherwise createFromParcel would start at
     * the end of what was written.
     */
    private static <T extends Parcelable> T throughParcel(T model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /**
     * The zone is captured when the test instance is created, before any test changes it.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void userWithAffiliateKeepsItThroughJsonAndParcel() throws Exception {
        // The affiliate and its onboarding config are nested objects, and both have to survive
        // toJson and the parcel.
        HTUser user = new HTUser(new JSONObject("{\"id\":5,\"first_name\":\"Dan\",\"share_activity\":true,"
                + "\"affiliate\":{\"id\":9,\"name\":\"Riverside\",\"logo_url\":\"/logos/a.png\","
                + "\"config_onboarding\":{\"welcome_text\":\"Hi\",\"activity_tab_title\":\"RIVER\"}}}"));
        user.setCredentialUsername("dan@example.com");
        user.setCredentialPassword("secret");

        // toJson carries the credential password along with the server fields, as the assertion
        // below shows.
        HTUser fromJson = new HTUser(new JSONObject(user.toJson()));
        assertEquals("Riverside", fromJson.getAffiliate().getName());
        assertEquals("RIVER", fromJson.getAffiliate().getTabTitle());
        assertEquals("secret", fromJson.getCredentialPassword());

        HTUser fromParcel = throughParcel(user, HTUser.CREATOR);
        assertEquals("Dan", fromParcel.getFirstName());
        assertTrue(fromParcel.isShareActivity());
        assertEquals("Hi", fromParcel.getAffiliate().getWelcomeText());
        assertEquals("dan@example.com", fromParcel.getCredentialUsername());
        // Fields missing from the input stay null through the parcel.
        assertNull(fromParcel.getCity());
        assertNull(fromParcel.getCreatedAt());
        // After unparcelling, the commitments path is users/5/commitments for id 5.
        assertEquals("users/5/commitments", fromParcel.getCommitments().getResourcePath());
    }

    @Test
    public void commitmentKeepsStartAndCheckInsAndSendsOnlyTheStartId() throws Exception {
        // The two created_at values are Unix seconds 86400 apart, with series_length 1 and then 2.
        HTCommitment commitment = new HTCommitment(new JSONObject("{\"id\":12,\"notifications_enabled\":true,"
                + "\"notifications_time\":\"21:00:00\",\"start\":" + START + ",\"check_ins\":["
                + "{\"id\":40,\"created_at\":1420156800,\"series_length\":1},{\"id\":41,\"created_at\":1420243200,\"series_length\":2}]}"));

        HTCommitment back = throughParcel(commitment, HTCommitment.CREATOR);
        assertEquals("Drink Water", back.getStart().getName());
        assertEquals(2, back.getCheckIns().get(1).getSeriesLength());
        assertEquals("21:00:00", back.getNotificationsTime());
        // With series lengths 1 and 2, the personal best reads "2", as a string.
        assertEquals("2", back.getPersonalBestDays());
        assertNull(back.getStart().getCreatedAt());

        HTCommitment fromJson = new HTCommitment(new JSONObject(commitment.toJson()));
        assertEquals("Drink Water", fromJson.getStart().getName());
        assertEquals(2, fromJson.getCheckIns().get(1).getSeriesLength());

        // The server body carries only the start's id, as the string "3", and neither the nested
        // start nor the check-ins.
        JSONObject sent = new JSONObject(commitment.getResourceJson());
        assertEquals("3", sent.getString("start_id"));
        assertFalse(sent.has("start"));
        assertFalse(sent.has("check_ins"));
    }

    @Test
    public void challengeKeepsParticipantsAndItsPathThroughParcel() throws Exception {
        HTUser owner = new HTUser(new JSONObject("{\"id\":5}"));
        // ended_at 0 has to come back as no end date, as the assertNull below expects.
        HTChallenge challenge = new HTChallenge(new JSONObject("{\"id\":7,\"started_at\":1420156801,\"ended_at\":0,"
                + "\"type\":\"first-to-x\",\"quantity\":7,\"start\":" + START + ",\"creator\":{\"id\":5},\"participants\":["
                + "{\"id\":5,\"first_name\":\"Ann\",\"pivot\":{\"status\":\"accepted\"},\"check_ins\":[{\"id\":1,\"series_length\":1}]},"
                + "{\"id\":9,\"pivot\":{\"status\":\"invited\"},\"check_ins\":[]}]}"));
        // Adding the challenge to the owner's collection gives it the path users/5/challenges/7,
        // which has to survive the parcel.
        owner.getChallenges().addItem(challenge);

        HTChallenge back = throughParcel(challenge, HTChallenge.CREATOR);
        assertEquals("users/5/challenges/7", back.getResourcePath());
        assertNull(back.getEndedAt());
        assertEquals("invited", back.getParticipants().get(1).getStatus());
        // Participant 5 has a single check-in, so its last check-in has series length 1.
        assertEquals(1, back.getParticipants().get(0).getLastCheckIn().getSeriesLength());
        HTChallengeUser fromJson = new HTChallengeUser(new JSONObject(challenge.getParticipants().get(0).toJson()));
        assertEquals(1, fromJson.getLastCheckIn().getSeriesLength());

        JSONObject sent = new JSONObject(challenge.getResourceJson());
        // participant_ids lists every participant's id as a string in list order, with the
        // accepted and the invited participant both included.
        assertEquals(new JSONArray("[\"5\",\"9\"]").toString(), sent.getJSONArray("participant_ids").toString());
    }

    @Test
    public void modelsWithoutAnImagePathHaveNoImageUrl() throws Exception {
        // With no logo_url, icon path or image path, each URL getter returns null.
        HTUser user = new HTUser(new JSONObject("{\"id\":5,\"affiliate\":{\"id\":9,\"name\":\"Riverside\"}}"));
        assertEquals("Riverside", new HTUser(new JSONObject(user.toJson())).getAffiliate().getName());
        assertNull(user.getAffiliate().getLogoURL());
        assertNull(new HTBadge(new JSONObject("{\"id\":1,\"name\":\"First Step\"}")).getIconURL());
        assertNull(new HTSmallStart(new JSONObject("{\"id\":3,\"name\":\"Drink Water\"}")).getBlurredImageURL());
    }

    @Test
    public void itemsThatDoNotFitAreSkipped() throws Exception {
        ArrayList<HTModel> mixed = new ArrayList<>();
        // The start in this list is not a challenge; sorting still keeps both items.
        mixed.add(new HTChallenge(new JSONObject("{\"id\":7,\"started_at\":1420156801}")));
        mixed.add(new HTSmallStart(new JSONObject(START)));
        HTChallenge.sort(mixed);
        assertEquals(2, mixed.size());

        // A streak on a start not yet saved matches no start.
        HTUser user = new HTUser(new JSONObject("{\"id\":5}"));
        HTCommitment unsaved = new HTCommitment();
        unsaved.setStart(new HTSmallStart());
        user.getCommitments().addItem(unsaved);
        HTCommitment water = new HTCommitment(new JSONObject("{\"id\":12,\"start\":" + START + "}"));
        user.getCommitments().addItem(water);
        // The lookup passes over the unsaved commitment, whose start has no id, and returns the
        // saved one itself.
        assertSame(water, user.getCommitmentForStart(water.getStart()));
    }

    @Test
    public void preferencesKeepTheUserWithCredentials() throws Exception {
        HTUser user = new HTUser(new JSONObject("{\"id\":5,\"email_address\":\"ann@example.com\"}"));
        user.setCredentialUsername("ann@example.com");
        user.setCredentialPassword("secret");
        // Archiving keeps the credentials with the user, so the password comes back on restore.
        HTPreferences.archiveActiveUser(RuntimeEnvironment.getApplication(), user);

        HTUser restored = HTPreferences.unarchiveActiveUser(RuntimeEnvironment.getApplication());
        assertEquals("5", restored.getID());
        assertEquals("secret", restored.getCredentialPassword());

        // After clearing, unarchiving gives null.
        HTPreferences.clearActiveUser(RuntimeEnvironment.getApplication());
        assertNull(HTPreferences.unarchiveActiveUser(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void notificationTimeIsStoredInUtc() {
        // A fixed offset with no daylight saving keeps the expected times the same all year.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        HTCommitment commitment = new HTCommitment();
        // 09:30 local is 34200 seconds, and at GMT-5 that is 14:30 UTC.
        commitment.setNotificationsTimeSecondsInLocale(9 * 3600 + 30 * 60);
        assertEquals("14:30:00", commitment.getNotificationsTime());
        // 21:00 local plus five hours passes midnight, giving 02:00 UTC. Reading it back gives
        // 75600 seconds local again.
        commitment.setNotificationsTimeSecondsInLocale(21 * 3600);
        assertEquals("02:00:00", commitment.getNotificationsTime());
        assertEquals(21 * 3600, commitment.getNotificationsTimeSecondsInLocale());
    }

    @Test
    public void refreshMergesByIdAndDropsWhatIsGone() throws Exception {
        HTModelCollection collection = new HTModelCollection("starts/all", HTSmallStart.class);
        // Calling fetcherListener directly hands the collection a fetched list without any
        // request.
        collection.fetcherListener.modelsFetched(new JSONArray("[{\"id\":\"A1\",\"name\":\"one\"},{\"id\":2,\"name\":\"two\"}]"), true);
        HTModel first = collection.getAllCached().get(0);

        // IDs match ignoring case, so "a1" updates the model made from "A1" in place. ID 2 is
        // absent and is removed, and ID 3 is added.
        collection.fetcherListener.modelsFetched(new JSONArray("[{\"id\":\"a1\",\"name\":\"renamed\"},{\"id\":3,\"name\":\"three\"}]"), true);
        assertEquals(2, collection.getAllCached().size());
        // The same object is kept, so references held elsewhere see the new name.
        assertSame(first, collection.getAllCached().get(0));
        assertEquals("renamed", ((HTSmallStart) first).getName());
        assertEquals("three", ((HTSmallStart) collection.getObjectWithID("3")).getName());
        assertNull(collection.getObjectWithID("2"));

        // After a parcel round trip, the collection still has a working fetcher listener that adds
        // new items.
        HTModelCollection back = throughParcel(collection, HTModelCollection.CREATOR);
        back.fetcherListener.modelsFetched(new JSONArray("[{\"id\":4,\"name\":\"four\"}]"), true);
        assertEquals("four", ((HTSmallStart) back.getObjectWithID("4")).getName());
    }
}
