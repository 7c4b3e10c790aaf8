package pl.solrora.ysh2;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import pl.solrora.ysh2.scene.SelectDialogHelper;
import pl.solrora.ysh2.utils.DialogHelper;

/**
 * The host's part of the app's blocking dialogs. DialogHelper and SelectDialogHelper show a dialog,
 * then run a nested Looper.loop() that the dialog's handler ends by throwing when a button ends it.
 * Android allows that; Robolectric's paused main looper cannot leave a nested loop (the exception
 * parks the looper as crashed for good). These shadows keep the dialogs' own views, buttons and
 * results, and stand in only for the nested loop: they show the real dialog, apply the answer the
 * test queued (typing into and clicking its real views), then run the main looper until the
 * dialog's end message arrives. A dialog with no queued answer stays shown and returns unconfirmed.
 * Use: {@code @Config(shadows = {BlockingDialogs.Plain.class, BlockingDialogs.Select.class})}.
 */
public final class BlockingDialogs {
    private static final Deque<Consumer<Dialog>> ANSWERS = new ArrayDeque<>();

    /** Queues the answer to the next blocking dialog. */
    public static void answer(Consumer<Dialog> answer) {
        ANSWERS.add(answer);
    }

    /** An answer that clicks a button of the dialog, after typing text into its field if text is given. */
    public static Consumer<Dialog> click(int buttonId, String text) {
        return dialog -> {
            if (text != null) {
                ((EditText) dialog.findViewById(R.id.et_name)).setText(text);
            }
            dialog.findViewById(buttonId).performClick();
        };
    }

    private static void run(Dialog dialog) {
        boolean[] ended = {false};
        ReflectionHelpers.setField(dialog, "handler", new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ended[0] = true;
            }
        });
        dialog.show();
        ShadowLooper.idleMainLooper(); // lays the dialog out, as the nested loop would
        Consumer<Dialog> answer = ANSWERS.poll();
        if (answer != null) {
            answer.accept(dialog);
            for (int i = 0; i < 50 && !ended[0]; i++) {
                ShadowLooper.idleMainLooper();
            }
        }
    }

    @Implements(DialogHelper.class)
    public static class Plain extends ShadowDialog {
        @RealObject
        private DialogHelper dialog;

        @Implementation
        protected void showNoResuleDialog() {
            run(dialog);
        }

        @Implementation
        protected boolean showYesOrNoDialog() {
            run(dialog);
            return ReflectionHelpers.getField(dialog, "result");
        }

        @Implementation
        protected String showSetInfoDialog() {
            run(dialog);
            return ReflectionHelpers.<Boolean>getField(dialog, "result") ? ReflectionHelpers.getField(dialog, "name") : null;
        }

        @Resetter
        public static void clearAnswers() {
            ANSWERS.clear();
        }
    }

    @Implements(SelectDialogHelper.class)
    public static class Select extends ShadowDialog {
        @RealObject
        private SelectDialogHelper dialog;

        @Implementation
        protected Object showSelectDialog() {
            run(dialog);
            return dialog.isResult() ? ReflectionHelpers.getField(dialog, "selectedItem") : null;
        }
    }
}
