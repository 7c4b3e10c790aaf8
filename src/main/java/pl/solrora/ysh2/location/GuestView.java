/*
 * One row of EditLocationActivity's guest list, showing a guest's login name; tapping the delete
 * icon passes that name to the activity's deleteGuestAccount, which asks for confirmation. With a
 * null location or guest nothing is inflated and the row stays empty.
 */
package pl.solrora.ysh2.location;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Home;
import com.solmeno.id3.sdk.data.response.GetAuthorizedResponse;

import pl.solrora.ysh2.R;

public class GuestView extends RelativeLayout {

    private  Context mContext;

    private TextView guestLoginTextView;

    private GetAuthorizedResponse.DestAccount mGuest;

    public GuestView(EditLocationActivity context, final Home location, GetAuthorizedResponse.DestAccount guest) {

        super(context);

        if(location == null || guest == null) {
            return;
        }

        inflate(context, R.layout.guest, this);

        guestLoginTextView = (TextView) findViewById(R.id.guest_login_textview);
        guestLoginTextView.setText(guest.loginName);

        findViewById(R.id.guest_delete_icon).setOnClickListener(onClick -> {
            context.deleteGuestAccount(guest.loginName);
        });
    }
}
