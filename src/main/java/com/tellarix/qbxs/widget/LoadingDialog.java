package com.tellarix.qbxs.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.tellarix.qbxs.R;

/**
 * A small progress dialog with a message.
 */
public class LoadingDialog extends Dialog {
    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.NoFrameNoDim_Dialog);
        setContentView(R.layout.dialog_loading);
        messageView = (TextView) findViewById(R.id.tv_message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    /** Whether back or a touch outside may close the dialog. */
    public void setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
    }
}
