/*
 * Lets the user create or edit a timer that runs the scene passed in the intent, either at a clock
 * time or at sunrise or sunset shifted by a minute offset, on chosen weekdays. onCreate finds the
 * widgets, loads the scene and timer into fields and builds the toolbar. onResume then binds those
 * fields to one of two widget sets, number pickers and tinted day buttons for the lite layout or
 * spinners and checkboxes otherwise, and shows the section for the timer type. Widget listeners
 * write straight back into the fields, which save copies onto the timer before sending it through
 * the SDK.
 */
package pl.solrora.ysh2.scene;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.solmeno.id3.sdk.data.Scene;
import com.solmeno.id3.sdk.data.Timer;
import com.solmeno.id3.sdk.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import pl.solrora.ysh2.Configuration;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.utils.CustomCloudSync;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class SetTimerActivity extends BaseActivity
        implements CustomToolbarActionListener, AdapterView.OnItemSelectedListener {

    /**
     * TIME uses hour, minute and second; SUNRISE and SUNSET use offset instead.
     */
    private enum TimerType {
        TIME,
        SUNRISE,
        SUNSET,
    }

    /**
     * Set in init when the configuration asks for scene seconds and the scene has a standard
     * device; decides whether the seconds widget is shown.
     */
    private boolean isSecondsMode = false;

    private Scene mScene;
    private Timer mTimer;

    private TextView sceneNameTextView;
    private TextView timerTypeTextView;

    private View hourLayout;
    private View offsetLayout;
    private TextView offsetTextView;

    private Spinner hourSpinner;
    private Spinner minuteSpinner;
    private Spinner secondSpinner;

    private NumberPicker hourNumberPicker;
    private NumberPicker minuteNumberPicker;
    private NumberPicker secondNumberPicker;
    private NumberPicker offsetNumberPicker;

    private TimerType selectedType;

    /**
     * Weekdays as numbers 1 to 7, where day d belongs to the view at index d - 1 of dayViewResId,
     * so 1 is the monday view and 7 the sunday view.
     */
    private HashSet<Integer> daysSelected;

    /**
     * Only one of these two arrays is filled: checkboxes for the full layout, plain text buttons
     * for the lite layout.
     */
    private final CheckBox[] daysCheckBox = new CheckBox[7];
    private final TextView[] daysButtons = new TextView[7];
    private final int[] dayViewResId =
            {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday};

    private boolean isNewTimer = false;

    /**
     * Offset in minutes from sunrise or sunset; new timers start at offset 0 and time 00:00:00.
     */
    private int offset = 0;
    private int hour;
    private int minute;
    private int second;


    /**
     * Background tints marking lite day buttons as selected or not.
     */
    private int bgSelectedTintColor;
    private int bgUnselectedTintColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_set_timer_lite : R.layout.activity_set_timer);
        // findView must run before the views are bound, and setToolbar must follow init because it
        // reads isNewTimer.
        findView();
        init();
        setToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so widgets are rebound from the current fields and keep values
        // chosen before a pause.
        setViews();
        updateViews();
    }

    private void findView() {
        sceneNameTextView = findViewById(R.id.tv_name);
        timerTypeTextView = findViewById(R.id.set_timer_type_textview);

        hourLayout = findViewById(R.id.set_timer_hour_layout);
        offsetLayout = findViewById(R.id.set_timer_offset_layout);
        offsetTextView = findViewById(R.id.set_timer_offset_textview);

        if(isLayoutLite) {
            hourNumberPicker = findViewById(R.id.hour_spinner);
            minuteNumberPicker = findViewById(R.id.minute_spinner);
            secondNumberPicker = findViewById(R.id.second_spinner);
            secondNumberPicker.setVisibility(isSecondsMode ? View.VISIBLE: View.GONE);
            offsetNumberPicker = findViewById(R.id.offset_spinner);

            for (byte i = 0; i < 7; i++) {
                daysButtons[i] = findViewById(dayViewResId[i]);
            }
        } else {
            hourSpinner = findViewById(R.id.hour_spinner);
            minuteSpinner = findViewById(R.id.minute_spinner);
            secondSpinner = findViewById(R.id.second_spinner);

            secondSpinner.setVisibility(isSecondsMode ? View.VISIBLE: View.GONE);
            findViewById(R.id.seconds_prefix).setVisibility(isSecondsMode ? View.VISIBLE: View.GONE);

            for (byte i = 0; i < 7; i++) {
                daysCheckBox[i] = findViewById(dayViewResId[i]);
            }
        }
    }

    private void init() {
        // Without a scene there is nothing to attach a timer to, so the activity closes and the
        // rest of init is skipped.
        mScene = (Scene) getIntent().getSerializableExtra("scene");
        if (mScene == null) {
            finish();
            return;
        }

        selectedType = TimerType.TIME;
        String timerId = getIntent().getStringExtra("timer_id");

        // No timer id means a new timer; an id means editing a stored one.
        if (timerId == null) {
            isNewTimer = true;
            mTimer = new Timer();

            mTimer.setTimerStatus(1);

            // Alias is at most the first 10 characters of the scene name plus a timestamp, e.g.
            // "Living room lights" gives "Living roo_" followed by the current milliseconds.
            String alias = mScene.getSceneName().length() > 10 ?
                    mScene.getSceneName().substring(0, 10) : mScene.getSceneName();
            mTimer.setTimerAlias(alias + "_" + System.currentTimeMillis());

            // New timers default to all seven days.
            daysSelected = new HashSet<>();
            for (int i = 1; i < 8; i++)
                daysSelected.add(i);
        } else {
            // An id the SDK does not know also closes the activity.
            mTimer = id3Sdk.getTimer(timerId);
            if (mTimer == null) {
                finish();
                return;
            }

            // A timer that is neither sunrise nor sunset keeps the TIME type set above.
            if (mTimer.isSunrise())
                selectedType = TimerType.SUNRISE;
            else if (mTimer.isSunset())
                selectedType = TimerType.SUNSET;

            // Copied into a new set, so toggling days edits only this set until save writes the
            // days back.
            daysSelected = new HashSet<>(mTimer.getLoopMark());
            offset = mTimer.getTimeOffset();

            hour = mTimer.getHour();
            minute = mTimer.getMinite();
            second = mTimer.getSecond();
        }

        bgUnselectedTintColor = getResources().getColor(R.color.colorOnSurfaceDimmedMore);
        bgSelectedTintColor = getResources().getColor(R.color.colorOnSurfaceDimmed);
        isSecondsMode = Configuration.shouldShowSceneSeconds(this) && Helpers.hasSceneAnyStandardDevice(mScene);
    }

    protected void setToolbar() {
        Toolbar toolbar = setToolbar(R.string.set_timer);
        toolbar.setActionListener(this);
        // Delete is offered only for an existing timer; both kinds get save.
        if (!isNewTimer) {
            toolbar.addAction(Toolbar.ActionType.DELETE);
        }
        toolbar.addAction(Toolbar.ActionType.SAVE);
    }

    /**
     * Pairs each type value with its display name; the list order is the order shown in the select
     * dialog.
     */
    private ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> makeTypeListForSelect() {
        ArrayList<Pair<Object, SelectDialogHelper.NameForObject>> list = new ArrayList<>();
        list.add(new Pair<>(TimerType.TIME, new SelectDialogHelper.NameForObject(getString(R.string.timer_type_hour))));
        list.add(new Pair<>(TimerType.SUNRISE, new SelectDialogHelper.NameForObject(getString(R.string.timer_type_sunrise))));
        list.add(new Pair<>(TimerType.SUNSET, new SelectDialogHelper.NameForObject(getString(R.string.timer_type_sunset))));
        return list;
    }

    private void setViews() {
        sceneNameTextView.setText(mScene.getSceneName());

        // type
        if (isNewTimer) {
            // Only a new timer may change type. The dialog result is used right away, and null
            // keeps the current type; updateViews refreshes the layout either way.
            findViewById(R.id.set_timer_type_layout).setOnClickListener(view -> {
                Object type = new SelectDialogHelper(this,
                        getResources().getString(R.string.select_timer_type),
                        makeTypeListForSelect()).showSelectDialog();
                if (type != null)
                    selectedType = (TimerType) type;
                updateViews();
            });
        } else {
            // Existing timers get no click listener here, and the hidden icon shows the type is
            // fixed.
            findViewById(R.id.set_timer_type_icon).setVisibility(View.GONE);
        }

        if (isLayoutLite) {
            hourNumberPicker.setMinValue(0);
            hourNumberPicker.setMaxValue(23);
            hourNumberPicker.setValue(hour);
            // Labels are zero-padded, so value 7 shows as "07" while the picker value stays 7.
            String[] pickerVals = new String[24];
            for (int i = 0; i < 24; i++)
                pickerVals[i] = String.format("%02d", i);
            hourNumberPicker.setDisplayedValues(pickerVals);
            hourNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> hour = newVal);

            minuteNumberPicker.setMinValue(0);
            minuteNumberPicker.setMaxValue(59);
            minuteNumberPicker.setValue(minute);
            pickerVals = new String[60];
            for (int i = 0; i < 60; i++)
                pickerVals[i] = String.format("%02d", i);
            minuteNumberPicker.setDisplayedValues(pickerVals);
            minuteNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> minute = newVal);

            secondNumberPicker.setVisibility(isSecondsMode ? View.VISIBLE: View.GONE);
            secondNumberPicker.setMinValue(0);
            secondNumberPicker.setMaxValue(59);
            secondNumberPicker.setValue(second);
            // Reuses the 60 minute labels, which fit seconds exactly.
            secondNumberPicker.setDisplayedValues(pickerVals);
            secondNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> second = newVal);

            // picker index i stands for an offset of (i - 24) * 5 minutes
            offsetNumberPicker.setWrapSelectorWheel(false);
            // Indexes 0 to 48 map to offsets of -120 to +120 minutes in steps of 5, the same range
            // the offset dialog clamps to.
            offsetNumberPicker.setMinValue(0);
            offsetNumberPicker.setMaxValue(48);
            pickerVals = new String[50];
            for (int i = 0; i < 50; i++)
                pickerVals[i] = String.valueOf((i - 24) * 5);
            offsetNumberPicker.setDisplayedValues(pickerVals);
            // Converts minutes to an index, e.g. 30 gives 30 / 5 + 24 = 30; -7 gives -1 + 24 = 23
            // because Java division truncates toward zero, so it shows -5.
            offsetNumberPicker.setValue(offset / 5 + 24);
            // Back from index to minutes, e.g. index 30 gives (30 - 24) * 5 = 30.
            offsetNumberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> offset = (newVal - 24) * 5);
        } else {
            // Spinner positions equal the numbers because each label array starts at 00, so
            // onItemSelected can store the position directly.
            hourSpinner.setOnItemSelectedListener(this);
            String[] hours = new String[24];
            for (int i = 0; i < 24; i++)
                hours[i] = String.format("%02d", i);
            ArrayAdapter<String> hoursAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, hours);
            hoursAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            hourSpinner.setAdapter(hoursAdapter);
            hourSpinner.setSelection(hour);

            minuteSpinner.setOnItemSelectedListener(this);
            String[] minutes = new String[60];
            for (int i = 0; i < 60; i++)
                minutes[i] = String.format("%02d", i);
            ArrayAdapter<String> minutesAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, minutes);
            minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            minuteSpinner.setAdapter(minutesAdapter);
            minuteSpinner.setSelection(minute);

            secondSpinner.setVisibility(isSecondsMode ? View.VISIBLE: View.GONE);
            findViewById(R.id.seconds_prefix).setVisibility(isSecondsMode ? View.VISIBLE: View.GONE);
            secondSpinner.setOnItemSelectedListener(this);
            String[] seconds = new String[60];
            for (int i = 0; i < 60; i++)
                seconds[i] = String.format("%02d", i);
            ArrayAdapter<String> secondsAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, seconds);
            secondsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            secondSpinner.setAdapter(secondsAdapter);
            secondSpinner.setSelection(second);
        }

        // Typed offset entry: text that is not an integer makes Integer.valueOf throw before
        // offset is assigned, so the old value and label stay.
        findViewById(R.id.set_timer_offset_layout).setOnClickListener(view -> {
            DialogHelper dialog = new DialogHelper(this, DialogHelper.DialogType.ENTER_INFO, R.string.time_offset, R.string.enter_time_offset);
            dialog.setEditText(String.valueOf(offset));
            String res = dialog.showSetInfoDialog();

            if (res != null) {
                try {
                    offset = Integer.valueOf(res);
                } catch (NumberFormatException e) {
                    return;
                }

                // Clamps to plus or minus two hours, e.g. 200 becomes 120 and -150 becomes -120.
                if (offset < -120) offset = -120;
                if (offset > 120) offset = 120;
                offsetTextView.setText(offset + " " + getString(R.string.minutes));
            }
        });
        // Shows the current offset before any edit, e.g. "0" plus the minutes word for a new
        // timer.
        offsetTextView.setText(offset + " " + getString(R.string.minutes));

        // Label i goes on the day view at index i.
        String[] localDays = Helpers.weekdaysLocalNames();

        // Every day is first drawn unselected, then the loop below marks only the days in
        // daysSelected.
        for (byte i = 0; i < 7; i++) {
            if (isLayoutLite) {
                daysButtons[i].getBackground().setTint(bgUnselectedTintColor);
                daysButtons[i].setText(localDays[i]);
                daysButtons[i].setOnClickListener(this::onDayClicked);
            } else {
                daysCheckBox[i].setText(localDays[i]);
                daysCheckBox[i].setOnClickListener(this::onCheckboxClicked);
            }
        }

        for (int day : daysSelected) {
            if (isLayoutLite) {
                // Day d lives at index d - 1, e.g. Sunday (7) is index 6.
                daysButtons[day - 1].getBackground().setTint(bgSelectedTintColor);
            } else {
                daysCheckBox[day - 1].setChecked(true);
            }
        }
    }

    /**
     * Sunrise and sunset hide the clock fields and show the offset; TIME does the reverse.
     */
    private void updateViews() {
        // type
        if (selectedType == TimerType.SUNRISE) {
            hourLayout.setVisibility(View.GONE);
            offsetLayout.setVisibility(View.VISIBLE);
            timerTypeTextView.setText(R.string.timer_type_sunrise);
        } else if (selectedType == TimerType.SUNSET) {
            hourLayout.setVisibility(View.GONE);
            offsetLayout.setVisibility(View.VISIBLE);
            timerTypeTextView.setText(R.string.timer_type_sunset);
        } else {
            hourLayout.setVisibility(View.VISIBLE);
            offsetLayout.setVisibility(View.GONE);
            timerTypeTextView.setText(R.string.timer_type_hour);
        }
    }

    /**
     * Full-layout handler: the click has already toggled the checkbox, so its new checked state
     * decides whether that day's number is added or removed.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();

        switch (view.getId()) {
            case R.id.monday:
                if (checked) {
                    daysSelected.add(1);
                } else {
                    daysSelected.remove(1);
                }
                break;
            case R.id.tuesday:
                if (checked) {
                    daysSelected.add(2);
                } else {
                    daysSelected.remove(2);
                }
                break;
            case R.id.wednesday:
                if (checked) {
                    daysSelected.add(3);
                } else {
                    daysSelected.remove(3);
                }
                break;
            case R.id.thursday:
                if (checked) {
                    daysSelected.add(4);
                } else {
                    daysSelected.remove(4);
                }
                break;
            case R.id.friday:
                if (checked) {
                    daysSelected.add(5);
                } else {
                    daysSelected.remove(5);
                }
                break;
            case R.id.saturday:
                if (checked) {
                    daysSelected.add(6);
                } else {
                    daysSelected.remove(6);
                }
                break;
            case R.id.sunday:
                if (checked) {
                    daysSelected.add(7);
                } else {
                    daysSelected.remove(7);
                }
                break;
        }
    }

    /**
     * Lite-layout handler: finds the clicked view's index, then toggles that day in the set and
     * its tint together so the look matches the data.
     */
    public void onDayClicked(View view) {
        for (int i = 0; i < dayViewResId.length; i++) {
            if (view.getId() == dayViewResId[i]) {
                // Turns the index into a day number (index 0 becomes day 1); the break right after
                // keeps the increment from disturbing the loop.
                i++;
                if (daysSelected.contains(i)) {
                    daysSelected.remove(i);
                    view.getBackground().setTint(bgUnselectedTintColor);
                } else {
                    daysSelected.add(i);
                    view.getBackground().setTint(bgSelectedTintColor);
                }
                break;
            }
        }
    }

    /**
     * Copies the form onto mTimer and sends it; the area code comes from the SDK's current
     * location.
     */
    private void save() {
        mTimer.setAreaCode(id3Sdk.getCurrentLocation().getCode());
        mTimer.setRepeat(1);

        switch (selectedType) {
            case TIME:
                // Parts are not zero-padded, e.g. 7, 5 and 0 give "7:5:0"; a clock timer always
                // stores offset 0.
                mTimer.setTime(String.format("%d:%d:%d", hour, minute, second));
                mTimer.setTimeOffset(0);
                break;
            case SUNRISE:
                // The time field holds the event code: "0" for sunrise here, "1" for sunset below,
                // each with the chosen offset.
                mTimer.setTime("0");
                mTimer.setTimeOffset(offset);
                // A location of exactly 0,0 gets a reminder to set a location, but saving still
                // goes on.
                if (id3Sdk.getCurrentLocation().getLat() == 0 && id3Sdk.getCurrentLocation().getLng() == 0) {
                    new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.warning_excl, R.string.set_location_reminder).showNoResuleDialog();
                }
                break;
            case SUNSET:
                mTimer.setTime("1");
                mTimer.setTimeOffset(offset);
                if (id3Sdk.getCurrentLocation().getLat() == 0 && id3Sdk.getCurrentLocation().getLng() == 0) {
                    new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.warning_excl, R.string.set_location_reminder).showNoResuleDialog();
                }
                break;
        }

        // Only sunrise and sunset timers must have a day; a clock timer may be saved with none.
        // Fields already set on mTimer above stay set when this returns.
        if (daysSelected.isEmpty() && (selectedType == TimerType.SUNRISE || selectedType == TimerType.SUNSET)) {
            new DialogHelper(this, DialogHelper.DialogType.ATTENTION_SIGLE, R.string.warning_excl, R.string.select_timer_days).showNoResuleDialog();
            return;
        }

        // Sorted ascending so the stored days follow a fixed order whatever order the hash set
        // yields.
        ArrayList<Integer> daysSelectedList = new ArrayList<>(daysSelected);
        Collections.sort(daysSelectedList);
        String daysStr = JSONUtils.toJson(daysSelectedList);
        mTimer.setDays(daysStr);
        // The rule holds the scene code, which ties the timer to this scene.
        mTimer.setRule(mScene.getSceneCode());

        // Both callbacks close the loading dialog; success marks cloud sync as needed and closes
        // the screen, while an error shows the message and keeps the form for a retry.
        showLoadingDialog();
        addObservable(
                id3Sdk.setTimer(mTimer)
                        .success(s -> {
                            CustomCloudSync.setSyncNeeded(this);
                            closeLoadingDialog();
                            finish();
                        })
                        .error(e -> {
                            closeLoadingDialog();
                            Helpers.displayError(this, e);
                        })
        );
    }

    /**
     * Same flow as save, but removes mTimer; it runs only after the user confirms.
     */
    private void delete() {
        showLoadingDialog();
        addObservable(
                id3Sdk.deleteTimer(mTimer)
                        .success(s -> {
                            CustomCloudSync.setSyncNeeded(this);
                            closeLoadingDialog();
                            finish();
                        })
                        .error(e -> {
                            closeLoadingDialog();
                            Helpers.displayError(this, e);
                        })
        );
    }

    /**
     * Forwards only views whose tag is a toolbar action; other clicks are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType) view.getTag());
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType action) {
        // In demo mode every toolbar action is ignored, so nothing is saved or deleted.
        if (id3Sdk.isDemoMode()) {
            return;
        }
        switch (action) {
            case DELETE:
                // The yes-or-no result is used right away; only yes deletes.
                DialogHelper dialog = new DialogHelper(this, DialogHelper.DialogType.WEIGHT_ATTENTION_YES_OR_NOT, R.string.delete, R.string.delete_timer_confirm);
                if (dialog.showYesOrNoDialog()) {
                    delete();
                }
                break;
            case SAVE:
                save();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position equals the hour, minute or second because each label list starts at 00.
        if (parent == hourSpinner)
            hour = position;
        else if (parent == minuteSpinner)
            minute = position;
        else if (parent == secondSpinner) {
            second = position;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
