/*
 * Drives the alarm list and add screens under Robolectric. It checks what the list shows against
 * the rows in AlarmRepo and the alarms held by the shadow AlarmManager. Each test starts from a
 * freshly set-up list screen. It opens the add screen through the list's add button, sets the time
 * picker and taps save. Then it hands the add screen's result back to the list through
 * receiveResult, and calls TestSupport.idle after each step. tearDown deletes every stored alarm
 * row, because the database singleton outlives each test.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpermission.normal.CurrentActivityProvider;
import com.tornevex.ketoscanmini.Activity.AlarmAddActivity;
import com.tornevex.ketoscanmini.Activity.AlarmListActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.BroadcastReceiver.NotificationBroadcastReceiver;
import com.tornevex.ketoscanmini.DB.AlarmInfo;
import com.tornevex.ketoscanmini.DB.AlarmRepo;
import com.tornevex.ketoscanmini.DB.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Upper bound for how far ahead a trigger time may lie, in milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private AlarmManager alarmManager;
    private AlarmListActivity list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Set up before any screen starts, because the permission library looks up the current
        // activity through this provider.
        Robolectric.setupContentProvider(CurrentActivityProvider.class);
        alarmManager = app.getSystemService(AlarmManager.class);
        // The one list screen every test works on; openAdd, returnResult, row and shownTimes all
        // act on it.
        list = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The app's DatabaseManager is a static singleton that outlives the test's application.
        AlarmRepo repo = new AlarmRepo();
        for (AlarmInfo info : repo.getAlarmList()) {
            repo.delete(info.getId());
        }
    }

    @Test
    public void addedTimeIsListedAndScheduledAtThatTime() {
        Intent request = openAdd();
        saveOn(request, 21, 5);

        // Hour 21 is shown as 09:05, so the list prints times on a 12-hour clock without an AM/PM
        // marker in this view.
        assertEquals(List.of("09:05"), shownTimes());
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertScheduled(alarms.get(0), new AlarmRepo().getAlarmList().get(0).getId(), 21, 5);
    }

    @Test
    public void duplicateTimeIsRefusedAndNextDistinctTimeIsListedAndScheduled() {
        saveOn(openAdd(), 7, 30);

        Intent request = openAdd();
        AlarmAddActivity add = Robolectric.buildActivity(AlarmAddActivity.class, request).setup().get();
        // Saving 7:30 again only shows a toast and leaves the add screen open, so the same screen
        // can then save 8:15 and finish.
        pickAndSave(add, 7, 30);
        assertEquals(app.getString(R.string.msg_already_saved_time), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        pickAndSave(add, 8, 15);
        returnResult(request, add);

        // The rows were added in time order, so this does not tell whether the list sorts by time
        // or keeps insert order.
        assertEquals(List.of("07:30", "08:15"), shownTimes());
        ArrayList<AlarmInfo> rows = new AlarmRepo().getAlarmList();
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        // alarmFor matches each alarm by its ID extra, so the check does not rely on the order of
        // getScheduledAlarms.
        assertScheduled(alarmFor(rows.get(0).getId()), rows.get(0).getId(), 7, 30);
        assertScheduled(alarmFor(rows.get(1).getId()), rows.get(1).getId(), 8, 15);
    }

    @Test
    public void editingAnEnabledAlarmReschedulesItAtTheNewTimeOnly() {
        saveOn(openAdd(), 7, 30);

        // A tap on a row starts the add screen as an editor for that row. Saving on that intent
        // changes the row instead of adding one, as the single row and single alarm below show.
        row(0).performClick();
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        saveOn(request, 8, 45);

        assertEquals(List.of("08:45"), shownTimes());
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertScheduled(alarms.get(0), new AlarmRepo().getAlarmList().get(0).getId(), 8, 45);
    }

    @Test
    public void switchingOffCancelsTheAlarmAndOnSchedulesItAgain() {
        saveOn(openAdd(), 7, 30);
        View toggle = row(0).findViewById(R.id.iv_switch_state);

        toggle.performClick();
        // Switching off both cancels the alarm and stores STATE_OFF in the row; switching on
        // schedules it again at the stored time.
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(AlarmInfo.STATE_OFF, new AlarmRepo().getAlarmList().get(0).getState());

        toggle.performClick();
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertScheduled(alarms.get(0), new AlarmRepo().getAlarmList().get(0).getId(), 7, 30);
    }

    @Test
    public void longPressDeletesAfterConfirmationWithoutOpeningTheEditor() {
        saveOn(openAdd(), 7, 30);

        // A long press must not also count as a tap: the check below that no activity was started
        // proves the editor stayed closed.
        longPress(row(0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_alarm_msg), messageOf(dialog));
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(shadowOf(list).getNextStartedActivityForResult());
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(0, new AlarmRepo().getAlarmList().size());
        // With no rows left, the list shows its empty-state view.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_none_data_view).getVisibility());
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensMainAndSchedulesTheNextDay() throws Exception {
        Calendar now = Calendar.getInstance();
        // Saving the current minute puts the trigger at second 0 of a minute that has already
        // begun; assertScheduled's one-minute slack allows that.
        saveOn(openAdd(), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        long id = new AlarmRepo().getAlarmList().get(0).getId();

        long firedAt = Calendar.getInstance().getTimeInMillis();
        // The stored PendingIntent goes to NotificationBroadcastReceiver, which posts the
        // notification and reschedules.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        idle();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification is looked up under the row id cast to int.
        Notification notification = shadowOf(nm).getNotification((int) id);
        assertNotNull(notification);
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
        assertEquals(app.getString(R.string.msg_alarm_use_ketoscan),
                shadowOf(notification).getContentText().toString());
        notification.contentIntent.send();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("IS_NOTI", false));

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertScheduled(alarms.get(0), id, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // Example: fired at 10:00:20, the next trigger is tomorrow at 10:00:00, which is
        // 86,380,000 ms later, above DAY - 60,000 = 86,340,000.
        assertTrue(alarms.get(0).triggerAtTime > firedAt + DAY - 60_000);
    }

    @Test
    public void eleventhAlarmIsRefused() {
        // Ten distinct times from 00:00 to 09:00, so none is refused as a duplicate.
        for (int hour = 0; hour < 10; hour++) {
            saveOn(openAdd(), hour, 0);
        }
        assertEquals(10, shadowOf(alarmManager).getScheduledAlarms().size());

        // The eleventh tap on add shows the limit dialog instead of starting the add screen.
        list.findViewById(R.id.rl_btn_add_alarm).performClick();
        idle();

        assertNull(shadowOf(list).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.msg_alarm_max_count_exceed),
                messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    /**
     * Only records the intent the list started for result; saveOn then builds the add screen from
     * that intent itself.
     */
    private Intent openAdd() {
        list.findViewById(R.id.rl_btn_add_alarm).performClick();
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    private void saveOn(Intent request, int hour, int min) {
        AlarmAddActivity add = Robolectric.buildActivity(AlarmAddActivity.class, request).setup().get();
        pickAndSave(add, hour, min);
        returnResult(request, add);
    }

    /**
     * The hour is given on the 24-hour scale, for example 21 for 9 pm.
     */
    private void pickAndSave(AlarmAddActivity add, int hour, int min) {
        TimePicker picker = add.findViewById(R.id.tp_time);
        picker.setHour(hour);
        picker.setMinute(min);
        add.findViewById(R.id.tv_save_btn).performClick();
        idle();
    }

    /**
     * Fails if the add screen did not finish after saving. Otherwise it passes the result code and
     * data to the list, so the list's result handling runs.
     */
    private void returnResult(Intent request, AlarmAddActivity add) {
        assertTrue(add.isFinishing());
        shadowOf(list).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
    }

    private View row(int position) {
        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        // Gives null for a position that is not laid out, and the dereference then throws, so only
        // rows on screen can be read.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> shownTimes() {
        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        List<String> times = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            times.add(((TextView) row(i).findViewById(R.id.tv_time)).getText().toString());
        }
        return times;
    }

    private ScheduledAlarm alarmFor(long id) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The int ID extra is widened to long for the comparison; a missing extra gives -1 and
            // never matches.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1) == id) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm scheduled for id " + id);
    }

    private static String messageOf(AlertDialog dialog) {
        // Fails if the dialog was not left showing, so a message from a dismissed dialog is never
        // read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holding for twice the long-press timeout lets the long click fire before the up event;
        // the point (1,1) lies inside the row.
        idle(ViewConfiguration.getLongPressTimeout() * 2L);
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** The alarm goes to the receiver with the row's id, at the next hour:min to come. */
    private static void assertScheduled(ScheduledAlarm alarm, long id, int hour, int min) {
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals(id, sent.getIntExtra("ID", -1));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        long now = Calendar.getInstance().getTimeInMillis();
        // One minute of slack below now covers a time saved in the current minute, and a day above
        // it bounds the next occurrence.
        assertTrue(alarm.triggerAtTime > now - 60_000 && alarm.triggerAtTime <= now + DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(min, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
    }

    @Test
    public void listingAndFiringAlarmsLeaveTheDatabaseOpenCountAsItWas() {
        Calendar now = Calendar.getInstance();
        saveOn(openAdd(), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // Counted after saving, so only listing and firing are measured.
        int before = openCount();

        // the list screen lists the alarms; the fired alarm is looked up by its id
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        idle();

        assertEquals(before, openCount());
    }

    /** Opens not yet matched by a close on the app's shared database connection. */
    private static int openCount() {
        // Reads the private field mOpenCounter by reflection; if that field is renamed, the lookup
        // fails when the test runs, not when it compiles.
        return ReflectionHelpers.<Integer>getField(DatabaseManager.getInstance(), "mOpenCounter");
    }
}
