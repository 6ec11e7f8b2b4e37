/*
 * Stand-in for the Android Support Library's AlertDialog, as this app's build names it
 * (android.support.v7.app.c, builder c.a, parameters a.a context and a.f title). It is the
 * framework's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** The builder. */
    public static class a {
        /** The dialog's parameters. */
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Sets the positive (OK) button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** Sets the negative (Cancel) button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positive != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
            }
            if (a.negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negative);
            }
            dialog.setOnCancelListener(a.cancel);
            return dialog;
        }
    }

    public static class Params {
        /** The context. */
        public final Context a;
        /** The title. */
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }
}
