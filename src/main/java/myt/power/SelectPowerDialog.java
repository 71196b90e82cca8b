/*
 * Builds a list dialog from values given through setters before show; the items come from the
 * shared static charSequences. The values live only in instance fields, so each new instance must
 * be configured before it is shown. A pick goes to the ISelectPowerItem handler, and a cancel goes
 * to the ICancel handler.
 */
package myt.power;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * A list dialog: title, icon and the items of charSequences. Picking item i calls
 * onSelected(i); cancelling calls the ICancel handler when one is set.
 */
public class SelectPowerDialog extends DialogFragment {
    /**
     * The items of the next dialog to be shown. Callers fill it right before show.
     */
    public static CharSequence[] charSequences;
    private String title;
    private Drawable drawable;
    private ISelectPowerItem onSelectedItemHandler;
    private ICancel onCancel;

    public interface ICancel {
        void cancel();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setOnSelectedItemHandler(ISelectPowerItem onSelectedItemHandler) {
        this.onSelectedItemHandler = onSelectedItemHandler;
    }

    public void setOnCancel(ICancel onCancel) {
        this.onCancel = onCancel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // charSequences is read when the dialog is created; since it is static, every instance
        // built from it shows the same items.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(drawable)
                .setItems(charSequences, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no handler set, a pick just closes the dialog.
                        if (onSelectedItemHandler != null) {
                            onSelectedItemHandler.onSelected(which);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The fragment's own cancel handling runs before the caller's handler.
        super.onCancel(dialog);
        if (onCancel != null) {
            onCancel.cancel();
        }
    }
}
