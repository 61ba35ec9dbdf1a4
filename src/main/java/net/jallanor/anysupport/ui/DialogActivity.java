/*
 * onCreate registers the activity with the shared SupportConfig, copies the intent extras into
 * fields, marks dialogActivityClosed false and then calls showDialog, which maps the numeric type
 * to one show method. File-transfer requests use AnySupportFiletransferDialogFragment and reply
 * through transferManager. Screen requests use AnySupportCustomDialogFragment and reply through
 * eventsManager. Apart from the capture confirmation, each button handler sends its reply first,
 * then dismisses the dialog and calls finish. Screen capture instead starts the system capture
 * intent under request code 100 and hands its result to eventsManager in onActivityResult.
 */
package net.jallanor.anysupport.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import net.jallanor.anysupportMobile.R;

import unnamed.SupportConfig;

/**
 * Transparent host activity. It shows one consent dialog chosen by the "dialogType" extra, sends
 * the user's answer through the managers in settings, and finishes itself once the answer is given.
 */
public class DialogActivity extends FragmentActivity {

    /**
     * Request code for the screen capture intent.
     */
    public final int requestCode = 100;

    /**
     * Only the field for the dialog that showDialog picked gets set. The click handlers read it at
     * click time, and onUserLeaveHint checks both fields for null.
     */
    public AnySupportCustomDialogFragment customDialog;
    public AnySupportFiletransferDialogFragment filetransferDialog;
    /**
     * Copied from the intent extras in onCreate. The show methods and onActivityResult read these
     * values later, so they stay fixed for the life of this activity.
     */
    public int agentId;
    public int fileCount;
    public String fileName1, fileName2;
    /**
     * showScreenRecordDialog reads this value to choose its message, and it also sends the value
     * back as the type in the reply.
     */
    public int customAgreeType;

    /**
     * Shared singleton. Its transferManager and eventsManager receive the answers, and the
     * activity registers and unregisters itself with it.
     */
    public SupportConfig settings = SupportConfig.getInstance();

    /**
     * Shows the checkbox checked only when more than one file is involved. For example, fileCount
     * 3 gives a checked box whose text is formatted with 3, while fileCount 0 or 1 leaves the box
     * unchecked with empty text. On confirm, the count sent is fileCount if the box is still
     * checked and 1 if not, so fileCount 3 replies (true, true, 3) or (true, false, 1).
     */
    public void showSendFileDialog(int agentID) {
        boolean isChecked = false;
        String str = "";
        if (fileCount > 1) {
            isChecked = true;
            str = String.format(getResources().getString(R.string.dailog_transfer_text_include1), fileCount);
        }

        filetransferDialog = new AnySupportFiletransferDialogFragment.FiletransferDialogBuilder()
                .setMessage(String.format(getResources().getString(R.string.dailog_transfer_send_message_file), fileName1))
                .setCheckBox(isChecked, str)
                .setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The checkbox is read before dismiss, so its state comes from the dialog
                        // that is still showing. finish then ends the activity, and onDestroy
                        // runs.
                        settings.transferManager.replySendFile(true, filetransferDialog.isCheckBoxChecked(), filetransferDialog.isCheckBoxChecked() ? fileCount : 1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel still passes the checkbox state, but the count is always 0,
                        // whatever fileCount is.
                        settings.transferManager.replySendFile(false, filetransferDialog.isCheckBoxChecked(), 0);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .build();
        // Not cancelable, so the back key and touches outside do not close it. The dialog ends
        // through its buttons, or through onUserLeaveHint.
        filetransferDialog.setCancelable(false);
        filetransferDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Same flow as showSendFileDialog, with the folder message and the include2 text, replying
     * through replySendFolder.
     */
    public void showSendFolderDialog(int agentID) {
        boolean isChecked = false;
        String str = "";
        if (fileCount > 1) {
            isChecked = true;
            str = String.format(getResources().getString(R.string.dailog_transfer_text_include2), fileCount);
        }

        filetransferDialog = new AnySupportFiletransferDialogFragment.FiletransferDialogBuilder()
                .setMessage(String.format(getResources().getString(R.string.dailog_transfer_send_message_folder), fileName1))
                .setCheckBox(isChecked, str)
                .setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replySendFolder(true, filetransferDialog.isCheckBoxChecked(), filetransferDialog.isCheckBoxChecked() ? fileCount : 1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replySendFolder(false, filetransferDialog.isCheckBoxChecked(), 0);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .build();
        filetransferDialog.setCancelable(false);
        filetransferDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Same as the send variant, but for an incoming file. The message uses the receive string, and
     * the answer goes to replyReceiveFile with a count of fileCount, 1 or 0 under the same rule.
     */
    public void showReceiveFileDialog(int agentID) {
        boolean isChecked = false;
        String str = "";
        if (fileCount > 1) {
            isChecked = true;
            str = String.format(getResources().getString(R.string.dailog_transfer_text_include1), fileCount);
        }

        filetransferDialog = new AnySupportFiletransferDialogFragment.FiletransferDialogBuilder()
                .setMessage(String.format(getResources().getString(R.string.dailog_transfer_receiver_message_file), fileName1))
                .setCheckBox(isChecked, str)
                .setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyReceiveFile(true, filetransferDialog.isCheckBoxChecked(), filetransferDialog.isCheckBoxChecked() ? fileCount : 1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyReceiveFile(false, filetransferDialog.isCheckBoxChecked(), 0);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .build();
        filetransferDialog.setCancelable(false);
        filetransferDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Receive counterpart for folders, which replies through replyReceiveFolder with the same
     * count rule.
     */
    public void showReceiveFolderDialog(int agentID) {
        boolean isChecked = false;
        String str = "";
        if (fileCount > 1) {
            isChecked = true;
            str = String.format(getResources().getString(R.string.dailog_transfer_text_include2), fileCount);
        }

        filetransferDialog = new AnySupportFiletransferDialogFragment.FiletransferDialogBuilder()
                .setMessage(String.format(getResources().getString(R.string.dailog_transfer_receiver_message_folder), fileName1))
                .setCheckBox(isChecked, str)
                .setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyReceiveFolder(true, filetransferDialog.isCheckBoxChecked(), filetransferDialog.isCheckBoxChecked() ? fileCount : 1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyReceiveFolder(false, filetransferDialog.isCheckBoxChecked(), 0);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .build();
        filetransferDialog.setCancelable(false);
        filetransferDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * A single-item confirmation with no checkbox. Both buttons send fileName1 back, with true for
     * confirm and false for cancel.
     */
    public void showDeleteFileDialog(int agentID) {
        filetransferDialog = new AnySupportFiletransferDialogFragment.FiletransferDialogBuilder()
                .setMessage(String.format(getResources().getString(R.string.dailog_transfer_delete_file_message), fileName1))
                .setCheckBox(false, "")
                .setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyDeleteFile(true, fileName1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyDeleteFile(false, fileName1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .build();
        filetransferDialog.setCancelable(false);
        filetransferDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Same pattern as showDeleteFileDialog, answering through replyDeleteFolder with fileName1.
     */
    public void showDeleteFolderDialog(int agentID) {
        filetransferDialog = new AnySupportFiletransferDialogFragment.FiletransferDialogBuilder()
                .setMessage(String.format(getResources().getString(R.string.dailog_transfer_delete_folder_message), fileName1))
                .setCheckBox(false, "")
                .setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyDeleteFolder(true, fileName1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyDeleteFolder(false, fileName1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .build();
        filetransferDialog.setCancelable(false);
        filetransferDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Same pattern again, answering through replyCreateFolder with true or false and fileName1.
     */
    public void showCreateFolderDialog(int agentID) {
        filetransferDialog = new AnySupportFiletransferDialogFragment.FiletransferDialogBuilder()
                .setMessage(String.format(getResources().getString(R.string.dailog_transfer_create_folder_message), fileName1))
                .setCheckBox(false, "")
                .setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyCreateFolder(true, fileName1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyCreateFolder(false, fileName1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .build();
        filetransferDialog.setCancelable(false);
        filetransferDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * The message joins fileName1, the old-name string, fileName2 and the new-name string. For
     * example, "a.txt" and "b.txt" give "a.txt" + old text + "b.txt" + new text, which is then
     * formatted into the rename message. A missing file-name extra is null and concatenates as the
     * text "null".
     */
    public void showRenameDialog(int agentID) {
        String rename = fileName1 + this.getResources().getString(R.string.dialog_transfer_rename_old) + fileName2 + this.getResources().getString(R.string.dialog_transfer_rename_new);

        filetransferDialog = new AnySupportFiletransferDialogFragment.FiletransferDialogBuilder()
                .setMessage(String.format(getResources().getString(R.string.dailog_transfer_rename_file_message), rename))
                .setCheckBox(false, "")
                .setConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both answers carry fileName1 only, not fileName2.
                        settings.transferManager.replyRename(true, fileName1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.transferManager.replyRename(false, fileName1);
                        filetransferDialog.dismiss();
                        finish();
                    }
                })
                .build();
        filetransferDialog.setCancelable(false);
        filetransferDialog.show(getSupportFragmentManager(), "");
    }
    /**
     * Both answers go through eventsManager together with the agent id that showDialog passed in.
     */
    public void showScreenInviteDialog(int agentID) {
        customDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(getResources().getString(R.string.screen_invite_message))
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // agentID is captured from showDialog's argument, which onCreate took from
                        // the agentID extra, with -1 as the default.
                        settings.eventsManager.replyScreenInvite(true, agentID);
                        customDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.eventsManager.replyScreenInvite(false, agentID);
                        customDialog.dismiss();
                        finish();
                    }
                })
                .build();
        customDialog.setCancelable(false);
        customDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Confirm sends true and cancel sends false to replyScreenFreezeOff, each together with
     * agentID.
     */
    public void showScreenFreezeDialog(int agentID) {
        customDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(getResources().getString(R.string.dailog_ask_screenfreezeoff))
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.eventsManager.replyScreenFreezeOff(true, agentID);
                        customDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.eventsManager.replyScreenFreezeOff(false, agentID);
                        customDialog.dismiss();
                        finish();
                    }
                })
                .build();
        customDialog.setCancelable(false);
        customDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Only customAgreeType 1 gets the recording question as its text, and any other type builds
     * the dialog with empty message text. Both answers echo customAgreeType back, with 1 for the
     * primary button and 2 for cancel. For example, type 1 agreed gives replyScreenRecord(agentID,
     * 1, 1).
     */
    public void showScreenRecordDialog(int agentID) {
        String dialog_text = "";
        if (customAgreeType == 1)
            dialog_text = getResources().getString(R.string.dailog_ask_screenrecoding);

        customDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(dialog_text)
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.eventsManager.replyScreenRecord(agentID, customAgreeType, 1);
                        customDialog.dismiss();
                        finish();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.eventsManager.replyScreenRecord(agentID, customAgreeType, 2);
                        customDialog.dismiss();
                        finish();
                    }
                })
                .build();
        customDialog.setCancelable(false);
        customDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * The three buttons map to codes: continue sends 1, once sends 2 and reject sends 0, each
     * together with agentID. The message text depends on the device maker, through
     * getCaptureRequestMessage.
     */
    public void showCaptureRequestDialog(int agentID) {
        customDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(getCaptureRequestMessage())
                .setPrimaryButton(getResources().getString(R.string.dialog_request_capture_continue), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.eventsManager.replyCaptureRequest(1, agentID);
                        customDialog.dismiss();
                        finish();
                    }
                })
                .setNeutralButton(getResources().getString(R.string.dialog_request_capture_once), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.eventsManager.replyCaptureRequest(2, agentID);
                        customDialog.dismiss();
                        finish();
                    }
                })
                .setCancelButton(getResources().getString(R.string.dialog_reject), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settings.eventsManager.replyCaptureRequest(0, agentID);
                        customDialog.dismiss();
                        finish();
                    }
                })
                .build();
        customDialog.setCancelable(false);
        customDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Only the capture result (request code 100) is forwarded, together with the stored agentId.
     * The activity finishes whatever the resultCode, including when the user declined. If
     * eventsManager is null the result is dropped, but the activity still finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            if (settings.eventsManager != null) {
                settings.eventsManager.onScreenCaptureResult(resultCode, data, agentId);
            }
            finish();
        }
        // super runs for every request code, after the capture result has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Applied before super.onCreate and before any content exists, because
        // requestWindowFeature fails once content has been added. Fullscreen plus a transparent
        // background leave only the dialog visible.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        // Registered before the extras are read and the dialog is shown, and onDestroy unregisters
        // the same instance.
        settings.registerActivity(this);

        Intent requestIntent = getIntent();
        // Missing extras take defaults: dialogType 0 shows the freeze dialog, agentID is -1,
        // fileCount 0 means no checked box, cusAgreeType 0 means no record message, and both file
        // names are null.
        int dialogId = requestIntent.getIntExtra("dialogType", 0);
        agentId = requestIntent.getIntExtra("agentID", -1);
        fileCount = requestIntent.getIntExtra("fileCount", 0);
        fileName1 = requestIntent.getStringExtra("fileName1");
        fileName2 = requestIntent.getStringExtra("fileName2");
        customAgreeType = requestIntent.getIntExtra("cusAgreeType", 0);
        // dialogActivityClosed stays false while this activity is alive, and onDestroy sets it back to true.
        settings.dialogActivityClosed.set(false);
        // Runs last, so every field that the show methods read is already filled.
        showDialog(dialogId, agentId);
    }

    @Override
    public void onDestroy() {
        // onDestroy restores dialogActivityClosed and unregisters, which undoes what onCreate did.
        super.onDestroy();
        settings.dialogActivityClosed.set(true);
        settings.unregisterActivity(this);
    }

    /**
     * Android calls this when the user leaves by their own action, such as pressing Home.
     * clickCancel is then called on whichever dialog field this activity has set.
     */
    @Override
    public void onUserLeaveHint() {
        if (customDialog != null) {
            customDialog.clickCancel();
        }
        if (filetransferDialog != null) {
            filetransferDialog.clickCancel();
        }
    }

    /**
     * Closes the capture screen started with startActivityForResult under request code 100, if it
     * is still open.
     */
    public void finishCapture() {
        finishActivity(requestCode);
    }

    /**
     * Matching is exact and case-sensitive. Only "samsung" gets the agent_request_capture_home
     * text, and every other value, including "LGE", "PANTECH", "KTTech" and "Samsung", gets the
     * agent_request_capture_volume text.
     */
    public final String getCaptureRequestMessage() {
        String manufacturer = SupportConfig.getManufacturer();

        if (manufacturer.equals("samsung"))
            return getResources().getString(R.string.agent_request_capture_home);
        else if (manufacturer.equals("LGE"))
            return getResources().getString(R.string.agent_request_capture_volume);
        else if (manufacturer.equals("PANTECH"))
            return getResources().getString(R.string.agent_request_capture_volume);
        else if (manufacturer.equals("KTTech"))
            return getResources().getString(R.string.agent_request_capture_volume);
        else
            return getResources().getString(R.string.agent_request_capture_volume);
    }

    /**
     * Maps the type number to one show method. Ids outside 0 to 12 match no case, so no dialog
     * appears.
     */
    public void showDialog(int dialogID, int agentID) {
        switch (dialogID) {
            case 0:    // ACTION_FREEZE_SCREEN
                showScreenFreezeDialog(agentID);
                break;

            case 1:    // ACTION_REQUEST_IMAGE
                showCaptureRequestDialog(agentID);
                break;

            case 2:    // ACTION_CAPTURE_SCREEN
                // Closes any capture screen this activity already started under the same request
                // code before a new one is requested.
                this.finishActivity(this.requestCode);

                // On API levels above UPSIDE_DOWN_CAKE, a confirmation dialog with a single
                // primary button comes first, and the capture intent starts only from its click.
                // Lower levels start the intent at once. Either way, the result returns to
                // onActivityResult with requestCode 100.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    customDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                            .setMessage(getResources().getString(R.string.dialog_msg_screen_capture_confirm))
                            .setPrimaryClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The activity is not finished here. It stays open to receive
                                    // the capture result, and onActivityResult finishes it.
                                    customDialog.dismiss();

                                    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                                    Intent sIntent = mediaProjectionManager.createScreenCaptureIntent();
                                    startActivityForResult(sIntent, requestCode);

                                }
                            })
                            .build();
                    customDialog.setCancelable(false);
                    customDialog.show(getSupportFragmentManager(), "");
                } else {
                    // ACTION_CAPTURE_SCREEN
                    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    Intent sIntent = mediaProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(sIntent, requestCode);
                }

                break;

            case 3:    // ACTION_SEND_FILE
                showSendFileDialog(agentID);
                break;

            case 4:    // ACTION_SEND_FOLDER
                showSendFolderDialog(agentID);
                break;

            case 5:    // ACTION_RECEIVE_FILE
                showReceiveFileDialog(agentID);
                break;

            case 6:    // ACTION_RECEIVE_FOLDER
                showReceiveFolderDialog(agentID);
                break;

            case 7:    // ACTION_REQUST_CREATEFOLDER
                showCreateFolderDialog(agentID);
                break;

            case 8:    // ACTIONT__REQUEST_DELTE_FILE
                showDeleteFileDialog(agentID);
                break;

            case 9:    // ACTION_REQUEST_DELETE_FOLDER
                showDeleteFolderDialog(agentID);
                break;

            case 10:   // ACTION_REQUEST_RENAME
                showRenameDialog(agentID);
                break;

            case 11:    // ACTION_SCREEN_VIEW
                showScreenInviteDialog(agentID);
                break;

            case 12:
                showScreenRecordDialog(agentID);
                break;
        }
    }
}
