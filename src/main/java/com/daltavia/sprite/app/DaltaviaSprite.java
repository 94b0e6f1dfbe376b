/*
 * Main welcome activity. onCreate sizes the layout regions by scaling the density-specific
 * background and paste-word bitmaps to the screen, detects USB state from sysfs, and starts and
 * binds CoreService. CoreConnection reads the service's initial state and registers CoreCallback.
 * The callback posts codes to UiHandler, which sets the flags and calls updateUiState to swap
 * views and start or stop the animation. onStop unregisters and unbinds, and onRestart re-checks
 * USB and binds again.
 */
package com.daltavia.sprite.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltavia.sprite.R;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.services.CoreService;
import com.daltavia.sprite.services.CoreServiceApi;
import com.daltavia.sprite.services.CoreServiceCallbackStub;
import com.daltavia.sprite.view.DaltaviaAnimView;

import java.io.FileReader;
import java.io.IOException;

public class DaltaviaSprite extends Activity {

    private DaltaviaAnimView animView;
    private View disconnectedView;
    private View connectedView;
    /**
     * Holds the dialog shown last, id 1 or id 2 (onPrepareDialog sets it before each show). The
     * click listeners cancel it, and it is also cancelled when USB is unplugged.
     */
    Dialog currentDialog;
    /**
     * Null until CoreConnection connects, and reset to null on disconnect; calls on it are guarded
     * by coreConnected.
     */
    CoreServiceApi coreService = null;
    // whether is connected to service    
    boolean coreConnected = false;
    //pc extra
    String pcExtra = null;
    // these 4 variables are used to deterine the anmition state
    boolean enableConnect = true;
    /**
     * commandRunning, pcConnected and usbPlugged are written by UiHandler and CoreConnection on
     * the UI thread and read by updateUiState.
     */
    boolean commandRunning = false;
    boolean pcConnected = false;
    boolean usbPlugged = false;

    // UI handler
    Handler uiHandler = new UiHandler(this);

    /*
     * update animation state now
     */
    final void updateUiState()
    {
        // Animation plays only when USB is plugged and either no PC is connected, connecting is
        // enabled and no command runs, or a command is running. For example, plugged with the PC
        // connected and idle stops it.
        boolean play = false;
        Logger.logInfoWithModule("WelcomeAc", "Set Ui State _ennable_connect:"
                + this.enableConnect + " _usb_plug:" + this.usbPlugged + "  _command_running:" + this.commandRunning + " _pc_connect:"
                + this.pcConnected);
        // Exactly one of the two status views is visible. Unplugging also cancels any open dialog,
        // whatever id it was built for.
        if (usbPlugged)
        {
            disconnectedView.setVisibility(View.INVISIBLE);
            connectedView.setVisibility(View.VISIBLE);
        }
        else
        {
            disconnectedView.setVisibility(View.VISIBLE);
            connectedView.setVisibility(View.INVISIBLE);
            if (this.currentDialog != null && this.currentDialog.isShowing())
            {
                this.currentDialog.cancel();
            }
        }
        Logger.logDebugWithModule("WelcomeAc", "startOrEndAnimation _ennable_connect:" + this.enableConnect + " _usb_plug:" + this.usbPlugged
                + "  _command_running:" + this.commandRunning + " _pc_connect:" + this.pcConnected);
        if (this.usbPlugged)
        {
            if (this.enableConnect && this.pcConnected != true && this.commandRunning != true)
            {
                play = true;
                Logger.logDebugWithModule("WelcomeAc", "Now app enable connect and app disconnected with client and no command is running, so we play animation");
            }
            else if (this.commandRunning)
            {
                play = true;
                Logger.logDebugWithModule("WelcomeAc", "Now app are running commands, so we play animation");
            }
        }
        if (play)
        {
            animView.startAnimation();
        }
        else
        {
            animView.stopAnimation();
        }
    }

    private void readPcExtra(Intent intent)
    {
        // pcExtra is only overwritten when extras exist; if the key is absent it becomes null.
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            pcExtra = bundle.getString("daltavia_pc");
        }
    }

    /*
     * do the usb state checking
     */
    private void checkUsbState()
    {
        int readLength = 0;
        char[] buffer = new char[1024];
        boolean bCheckUsbPower = false;
        // From API 14 the gadget state file is read first; CONFIGURED or CONNECTED means plugged.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            String path = "/sys/class/android_usb/android0/state";
            try
            {
                FileReader usbState = new FileReader(path);
                readLength = usbState.read(buffer);
                usbState.close();
                String usbStateValue = new String(buffer, 0, readLength).trim();
                if ("CONFIGURED".equals(usbStateValue) || "CONNECTED".equals(usbStateValue))
                {
                    usbPlugged = true;
                }
                else
                {
                    usbPlugged = false;
                }
            }
            catch (IOException e)
            {
                // Marks that the first file failed, so the power-supply fallback below runs.
                bCheckUsbPower = true;
                Logger.logErrorWithModule("WelcomeAc", "Emulator doesn't have usb state file: " + path);
            }
        }
        // Returns only when the first file was read with data. Older APIs (readLength still 0) and
        // read failures fall through to the power-supply check.
        if (!bCheckUsbPower && readLength != 0)
        {
            return;
        }
        String path2 = "/sys/class/power_supply/usb/online";
        try
        {
            FileReader usbOnline = new FileReader(path2);
            readLength = usbOnline.read(buffer);
            usbOnline.close();
            String usbOnlineValue = new String(buffer, 0, readLength).trim();
            // The value 1 means plugged; any other number means unplugged.
            if (Integer.parseInt(usbOnlineValue) == 1)
            {
                usbPlugged = true;
            }
            else
            {
                usbPlugged = false;
            }
        }
        catch (IOException e)
        {
            Logger.logErrorWithModule("WelcomeAc", "Emulator doesn't have usb state file" + e.toString());
            // If neither file can be read, USB is treated as plugged.
            usbPlugged = true;
        }
    }

    private void bindCoreService()
    {
        // Skips when already connected so repeated onRestart calls do not bind twice. startService
        // keeps the service running independently of this binding.
        if (!coreConnected)
        {
            Intent svrIntent = new Intent(this, CoreService.class);
            startService(svrIntent);
            bindService(svrIntent, coreConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // always
        // Window format and dither flag are set before setContentView so the gradient background
        // is drawn with them.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.welcome);

        disconnectedView = findViewById(R.id.tv_usb_disconnected);

        connectedView = findViewById(R.id.tv_usb_connected);
        // ask to disconnect on click.
        connectedView.setOnClickListener(new DisconnectClickListener(this));

        animView = (DaltaviaAnimView) findViewById(R.id.iv_daltavia);
        // show the about dialog on click.
        animView.setOnClickListener(new AboutClickListener(this));

        ImageView pasteWordView = (ImageView) findViewById(R.id.iv_paste_word);
        RelativeLayout parent = (RelativeLayout) pasteWordView.getParent().getParent();
        // get screen info
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float density = metric.density;
        // 25 density-independent pixels are removed from the usable height, for example 37.5 px at
        // density 1.5.
        float screenShiftHeight = 25 * density;
        // get screen size
        float scrHeight = metric.heightPixels - screenShiftHeight;
        float scrWidth = metric.widthPixels;
        // get bitmap size. (different size for different screen resolution.)
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.background);
        Bitmap bitmap = drawable.getBitmap();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // get the area occupation on screen
        BitmapType type = BitmapType.TYPE_MEDIUM;
        // The background bitmap's width, which varies by density bucket, selects the BitmapType;
        // unlisted widths fall back to TYPE_MEDIUM.
        switch (bitmapWidth)
        {
            case 240:
                type = BitmapType.TYPE_LOW;
                break;
            case 480:
                type = BitmapType.TYPE_HEIGH;
                break;
            case 640:
                type = BitmapType.TYPE_XHIGH;
                break;
            case 320:
            default:
                type = BitmapType.TYPE_MEDIUM;
                break;
        }
        // calculate the coordinate on the screen.
        RectF src = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF dst = new RectF(0, 0, scrWidth, scrHeight);
        Matrix matrix = new Matrix();
        // FILL scales x and y separately. For example, a 480x800 bitmap on a 480x800 screen at
        // density 1.5 maps y by 762.5/800, so TYPE_HEIGH's value 447 becomes about 426 px, the
        // blue area's bottom.
        matrix.setRectToRect(src, dst, ScaleToFit.FILL);
        float[] input = new float[2];
        input[0] = 0;
        input[1] = type.blueAreaBottom;
        float[] output = new float[2];
        matrix.mapPoints(output, input);
        float backgroundMapBottom = output[1]; // the bottom position on screen (for daltavia).
        // compute the top screen position.
        RelativeLayout.LayoutParams blueLayoutParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();
        // The container of the paste-word view is resized to end at that mapped bottom.
        blueLayoutParams.height = (int) backgroundMapBottom;
        parent.requestLayout();
        // update "paste the word" view (according to the update of blue area layout).
        RelativeLayout.LayoutParams wordLayoutParams = (RelativeLayout.LayoutParams) pasteWordView.getLayoutParams();
        BitmapDrawable pasteWordDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.icon_paste_word);
        Bitmap pasteWordBitmap = pasteWordDrawable.getBitmap();
        int pasteWordWidth = pasteWordBitmap.getWidth();
        int pasteWordHeight = pasteWordBitmap.getHeight();
        // The paste-word image is stretched to full screen width with its aspect kept; for example
        // 320x100 on a 480 px screen gives ratio 1.5 and a 150 px height.
        wordLayoutParams.width = metric.widthPixels;
        float widthRatio = 1.0f * wordLayoutParams.width / pasteWordWidth;
        wordLayoutParams.height = (int) (pasteWordHeight * widthRatio);
        pasteWordView.requestLayout();
        // convert the screen coordinate to the bitmap coordinate.
        // to bitmap.
        src.set(0, 0, pasteWordWidth, pasteWordHeight);
        dst.set(0, 0, wordLayoutParams.width, wordLayoutParams.height);
        // CENTER keeps the aspect ratio, so the y scale matches widthRatio up to rounding.
        matrix.setRectToRect(src, dst, ScaleToFit.CENTER);
        // the relative position of background.
        input[0] = 0;
        // type.spriteBottom is a y offset in the paste-word bitmap; after mapping it becomes the
        // animation view's bottom margin.
        input[1] = type.spriteBottom;
        // from bitmap to screen.
        matrix.mapPoints(output, input);
        // set the position and size of daltavia sprite bitmap
        RelativeLayout.LayoutParams daltaviaLayoutParams = (RelativeLayout.LayoutParams) animView.getLayoutParams();
        daltaviaLayoutParams.bottomMargin = (int) output[1];
        animView.requestLayout();
        // adjust the size of bottom view (for puting words).
        RelativeLayout usbView = (RelativeLayout) findViewById(R.id.view_usb_box);
        // The bottom box gets the rest of the usable height below the blue area: full height minus
        // the shift minus the mapped bottom.
        final int blueAreaHeight = (int) (metric.heightPixels - screenShiftHeight - backgroundMapBottom);
        // at the bottom
        ((RelativeLayout.LayoutParams) usbView.getLayoutParams()).height = blueAreaHeight;
        usbView.requestLayout();
        // show the blue area height in log.
        Logger.logInfoWithModule("WelcomeAc", type.toString() + " The screen blue area height is " + backgroundMapBottom);

        // check state of usb
        this.checkUsbState();

        // record screen metrics once the window is laid out
        new StartupTask(this).execute();
        // read PC extra info in the intent
        readPcExtra(getIntent());

        // start service now.
        bindCoreService();

        this.updateUiState();
        Logger.logInfoWithModule("WelcomeAc", "-------------------***************Daltavia Sprite OnCreate:");

    }

    /*
     * 
     * Create dialog here 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 1 and 2 come from showDialog calls. The framework caches each created dialog per id,
        // so this runs once per id; onPrepareDialog points currentDialog at the one shown.
        switch (id)
        {
            case 1: // disconnect now.
            {
                this.currentDialog = new Dialog(this, R.style.myDialogTheme);
                this.currentDialog.setContentView(R.layout.dlg_alert_communication);
                Button okBtn = (Button) this.currentDialog.findViewById(R.id.btn_ok);
                Button cancelBtn = (Button) this.currentDialog.findViewById(R.id.btn_cancel);
                okBtn.setOnClickListener(new ConfirmClickListener(this));
                cancelBtn.setOnClickListener(new CancelClickListener(this));
                return this.currentDialog;
            }
            case 2: // about now.
            {
                this.currentDialog = new Dialog(this, R.style.myDialogTheme);
                this.currentDialog.setContentView(R.layout.default_dlg_about);
                Button okBtn = (Button) this.currentDialog.findViewById(R.id.btn_ok);
                okBtn.setOnClickListener(new OkClickListener(this));
                return this.currentDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        this.currentDialog = dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logDebugWithModule("WelcomeAc", "***************onDestroy************");
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Logger.logInfoWithModule("WelcomeAc", "***************onNewIntent*************");
        // When not yet connected, the stored pcExtra is forwarded later by
        // CoreConnection.onServiceConnected.
        if (intent != null && intent.getExtras() != null)
        {
            readPcExtra(intent);
            if (this.coreConnected && this.pcExtra != null)
            {
                try
                {
                    coreService.connectClient(pcExtra);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                    Logger.logErrorWithModule("WelcomeAc", e.toString());
                }
            }
        }
        Logger.logInfoWithModule("WelcomeAc", "-------------------***************DaltaviaSprite OnNewIntent:");
    }

    @Override
    protected void onPause() {
        Logger.logDebugWithModule("WelcomeAc", "***************onPause************");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logDebugWithModule("WelcomeAc", "***************onRestart*************");
        // start the usb checking again
        this.checkUsbState();
        // bind service
        this.bindCoreService();
        // restart animation
        this.updateUiState();
    }

    @Override
    protected void onResume() {
        Logger.logDebugWithModule("WelcomeAc", "***************onResume************");
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logDebugWithModule("WelcomeAc", "***************onStart*************");
    }

    @Override
    protected void onStop() {
        Logger.logDebugWithModule("WelcomeAc", "***************onStop*************");

        // now unregister callback from core
        if (this.coreConnected)
        {
            try
            {
                Logger.logInfoWithModule("WelcomeAc", "Daltavia Sprite now try to unregisterCoreServiceCallback ");
                this.coreService.unregisterCallback(coreCallback);
            }
            catch (RemoteException e)
            {
                Logger.logErrorWithModule("WelcomeAc", e.toString());
                Logger.logException(e);
            }
            this.coreConnected = false;
            unbindService(coreConnection);
        }
        super.onStop();
    }

    // on connection
    private ServiceConnection coreConnection = new CoreConnection(this);

    // for callback now
    CoreServiceCallbackStub coreCallback = new CoreCallback(this);
}
