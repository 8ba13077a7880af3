// Stand-in for the Android support library's alert dialog and its builder, under the one-letter
// names that a shrunk build gave them; no registry here serves that library.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Sets the positive button. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** Sets the negative button. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** Sets the cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Makes the dialog. */
        public c a() {
            return dialog;
        }
    }
}
