/*
 * Edits one location, or creates one when started without a "location" extra. init reads the extra
 * and sets up add or edit mode; the toolbar's SAVE and DELETE actions lead to save and delete, and
 * renaming through setName saves at once only in add mode. onResume fetches the location again by
 * code, finishing if it no longer exists, and reloads guest accounts as GuestView rows in
 * guestsContainerView. SDK calls are wrapped by addObservable, and their callbacks close the
 * loading dialog and report errors through Helpers.displayError. A newly created location reopens
 * this screen in edit mode with the returned object.
 */
package pl.solrora.ysh2.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.response.GetAuthorizedResponse;

import java.util.Iterator;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.scene.DividerView;
import pl.solrora.ysh2.utils.Cache;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.DialogHelper;
import pl.solrora.ysh2.utils.DialogHelper.DialogType;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class EditLocationActivity extends BaseActivity implements CustomToolbarActionListener {

    private TextView locationNameTextView;
    private TextView locationPositionTextView;

    private Toolbar toolbar;

    /**
     * Starts empty, so pressing SAVE in add mode before entering a name shows the
     * name_cannot_be_ampty toast.
     */
    private String locationName = "";

    private Home location;

    private View addGuestLayout;
    private LinearLayout guestsContainerView;

    /**
     * Set by init when no location extra was passed; in this mode save creates a new location.
     */
    private boolean isAddMode;
    private boolean isLocationCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(isLayoutLite ? R.layout.activity_edit_location_lite : R.layout.activity_edit_location);
        findView();
        setToolbar();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The Home from the intent may be out of date, so it is fetched again by code each time
        // the screen comes to the front; init has already run before the first onResume.
        if( location != null) {
            location = id3Sdk.getLocation(location.getCode());
            if( location == null) {
                // location no longer exists
                finish();
            } else {
                // Position text is set only when lat and lng are both non-zero. The locality name
                // is preferred, and when none is found the raw pair is shown, such as "52.1 /
                // 21.0".
                if( location.getLat() != 0 && location.getLng() != 0) {
                    String locality = Helpers.getLocality(getBaseContext(), location.getLat(), location.getLng());
                    if( locality == null) {
                        locality = location.getLat() + " / " + location.getLng();
                    }
                    locationPositionTextView.setText(locality);
                }
            }
        }
        // Guests are loaded only for users who are neither guests nor in LAN mode;
        // updateGuestsView also returns at once in add mode, where location is null.
        if (!id3Sdk.isGuestUser() && !id3Sdk.isLanMode()) {
            updateGuestsView();
        }
    }

    private void findView() {
        locationNameTextView = (TextView) findViewById(R.id.edit_location_name_textview);
        locationPositionTextView = (TextView) findViewById(R.id.location_position_textview);
        addGuestLayout = findViewById(R.id.add_location_guest_layout);
        guestsContainerView = (LinearLayout)findViewById(R.id.location_guests_container);
        findViewById(R.id.edit_location_name_layout).setOnClickListener(view -> setName());
        findViewById(R.id.edit_location_position_layout).setOnClickListener(view -> {
            Intent intent = new Intent(EditLocationActivity.this, LocationPositionActivity.class);
            intent.putExtra("location", location);
            startActivity(intent);
        });
        findViewById(R.id.set_location_current_layout).setOnClickListener(view -> {
            if (location != null) {
                // The code is stored in Cache under "location" and also set as current on the SDK
                // before the screen closes.
                Cache.storeObject(EditLocationActivity.this, "location", this.location.getCode());
                id3Sdk.setCurrentLocation(location.getCode());
                finish();
            }
        });
        findViewById(R.id.add_location_guest_layout).setOnClickListener(view -> addGuest());
    }

    private void init() {
        location = (Home) getIntent().getSerializableExtra("location");
        if (location != null) {
            locationName = location.getName();
            locationNameTextView.setText(locationName);
            // The set-current row is hidden when this location is already current or is the only
            // one.
            if (location.getCode().equals(id3Sdk.getCurrentLocation().getCode()) || id3Sdk.getLocationList().size() == 1) {
                findViewById(R.id.set_location_current_layout).setVisibility(View.GONE);
            }
            if (!id3Sdk.isGuestUser() && !id3Sdk.isLanMode()) {
                // DELETE is offered under the same condition that loads the guest list: not a
                // guest user and not in LAN mode.
                toolbar.addAction(Toolbar.ActionType.DELETE);
                updateGuestsView();
            }
        } else {
            // Add mode hides every row that needs an existing location: position, set-current and
            // guests.
            isAddMode = true;
            findViewById(R.id.edit_location_position_layout).setVisibility(View.GONE);
            findViewById(R.id.set_location_current_layout).setVisibility(View.GONE);
            addGuestLayout.setVisibility(View.GONE);
            guestsContainerView.setVisibility(View.GONE);
            toolbar.setTitle(getString(R.string.add_location));
        }
        // In add mode location is null here. A guest of the location loses the add-guest row and
        // gets no SAVE action; everyone else gets SAVE.
        if (id3Sdk.isGuestUser(location)) {
            findViewById(R.id.add_location_guest_layout).setVisibility(View.GONE);
        } else {
            toolbar.addAction(Toolbar.ActionType.SAVE);
        }
    }

    protected void setToolbar() {
        toolbar = setToolbar(R.string.edit_location);
        toolbar.setBackListener(this);
        toolbar.setActionListener(this);
    }

    private void setName() {
        DialogHelper dialogHelper = new DialogHelper(EditLocationActivity.this, DialogType.ENTER_INFO, R.string.title_location_name, R.string.enter_location_name, R.string.enter_location_name);
        dialogHelper.setEditText(locationName);
        // A null result leaves the current name unchanged.
        String newName = dialogHelper.showSetInfoDialog();
        if (newName != null) {
            // Names are kept upper-case, so "home" becomes "HOME"; in add mode the save is
            // triggered at once.
            locationName = newName.toUpperCase();
            locationNameTextView.setText(locationName);

            if( isAddMode) {
                save();
            }
        }
    }

    private void addGuest() {
        DialogHelper dialogHelper = new DialogHelper(EditLocationActivity.this, DialogType.ENTER_INFO, R.string.shared_control_add_guest, R.string.shared_control_add_guest_info, R.string.enter_guest_email);
        String email = dialogHelper.showSetInfoDialog();
        if (email != null) {
            // The email is trimmed before sending; on success the guest list is reloaded, and that
            // reload opens and closes the loading dialog.
            addObservable(id3Sdk.addGuestUser(email.trim(), location)
                    .success(result -> updateGuestsView())
                    .error(exception -> {
                        closeLoadingDialog();
                        Helpers.displayError(EditLocationActivity.this, exception);
                    })
            );
        }
    }

    private void updateGuestsView() {
        if( location == null) {
            return;
        }
        // The container stays hidden while loading and is shown again only when at least one guest
        // comes back.
        guestsContainerView.setVisibility(View.GONE);
        showLoadingDialog();
        addObservable(id3Sdk.getGuestUsers(location.getCode())
                        .success(result -> {
                            // Old rows are removed first so that repeated reloads do not duplicate
                            // guests.
                            guestsContainerView.removeAllViews();
                            if (result.size() > 0) {
                                guestsContainerView.setVisibility(View.VISIBLE);
                                // i counts rows from 1 so that a divider follows every row but the
                                // last: with 3 guests, dividers follow rows 1 and 2 only.
                                int i = 1;
                                for (Iterator<GetAuthorizedResponse.DestAccount> iterator = result.iterator(); iterator.hasNext(); i++) {
                                    GetAuthorizedResponse.DestAccount guestUser = iterator.next();
                                    guestsContainerView.addView(new GuestView(this, location, guestUser));
                                    if(i < result.size()) {
                                        guestsContainerView.addView(new DividerView(this, guestsContainerView));
                                    }
                                }
                            }
                            guestsContainerView.requestLayout();
                            closeLoadingDialog();
                        })
                        .error(exception -> {
                            closeLoadingDialog();
                            Helpers.displayError(EditLocationActivity.this, exception);
                        })
        );
    }

    public void deleteGuestAccount(String account) {
        DialogHelper dialogHelper = new DialogHelper(this, DialogType.WEIGHT_ATTENTION_YES_OR_NOT, R.string.delete, R.string.shared_control_delete_guest_confirm);
        // Nothing is sent unless the user confirms; on success the guest list is reloaded.
        if (!dialogHelper.showYesOrNoDialog()) {
            return;
        }
        addObservable(id3Sdk.deleteGuestUser(account, location)
                        .success(result -> {
                            closeLoadingDialog();
                            updateGuestsView();
                        })
                        .error(exception -> {
                            closeLoadingDialog();
                            Helpers.displayError(this, exception);
                        })
        );
    }

    private void save() {
        // Empty names are rejected. Others are compared case-insensitively with every location
        // except this one: "Home" is refused when another location is "HOME", while keeping this
        // location's own name passes.
        if (locationName.equals("")) {
            Toast.makeText(EditLocationActivity.this, R.string.name_cannot_be_ampty, Toast.LENGTH_SHORT).show();
        } else {
            for (Home home : id3Sdk.getLocationList()) {
                if (locationName.equalsIgnoreCase(home.getName()) && (location == null || !location.getCode().equals(home.getCode()))) {
                    Toast.makeText(EditLocationActivity.this, R.string.name_must_be_unique, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            showLoadingDialog();
            if (isAddMode) {
                // A new Home with only its name set is sent; the returned location reopens this
                // screen in edit mode and the add-mode instance finishes.
                Home newLocation = new Home();
                newLocation.setName(locationName);
                addObservable(id3Sdk.addLocation(newLocation)
                                .success(result -> {
                                    closeLoadingDialog();
                                    Intent intent = new Intent(this, EditLocationActivity.class);
                                    intent.putExtra("location", result);
                                    startActivity(intent);
                                    finish();
                                })
                                .error(exception -> {
                                    closeLoadingDialog();
                                    Helpers.displayError(this, exception);
                                })
                );

            } else if (this.location != null) {
                // The name is written onto the held Home and that same object is sent; the screen
                // closes only on success.
                this.location.setName(locationName.toUpperCase());
                addObservable(id3Sdk.updateLocation(location)
                                .success(result -> {
                                    closeLoadingDialog();
                                    finish();
                                })
                                .error(exception -> {
                                    closeLoadingDialog();
                                    Helpers.displayError(EditLocationActivity.this, exception);
                                })
                        );
            }
        }
    }

    /**
     * onCustomToolbarActionClick calls this after the user confirms; on success the screen closes.
     */
    public void delete() {
        showLoadingDialog();
        addObservable(id3Sdk.deleteLocation(location)
                .success(result -> {
                    closeLoadingDialog();
                    finish();
                })
                .error(exception -> {
                    closeLoadingDialog();
                    Helpers.displayError(EditLocationActivity.this, exception);
                })
        );
    }

    @Override
    public void onClick(View v) {
        // Clicks whose view tag is not a Toolbar.ActionType do nothing here.
        if(v.getTag() instanceof Toolbar.ActionType) {
            onCustomToolbarActionClick((Toolbar.ActionType)v.getTag());
        }
    }

    @Override
    public void onCustomToolbarActionClick(Toolbar.ActionType action) {

        switch (action) {
            case DELETE:
                if (new DialogHelper(EditLocationActivity.this, DialogType.WEIGHT_ATTENTION_YES_OR_NOT, R.string.delete, R.string.delete_location_confirm).showYesOrNoDialog()) {
                    delete();
                }
                break;

            case SAVE:
                save();
                break;

            // Any other action closes the screen without saving.
            default:
                finish();
                break;
        }
    }
}
