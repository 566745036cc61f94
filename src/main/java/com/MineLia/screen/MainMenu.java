/*
 * Main screen that checks a fixed set of runtime permissions, connects the shared printer helper
 * over USB and then wires three layout tiles. The tiles print a demo receipt, cut the paper and
 * show the printer status. Permission results are only logged, and setup continues without waiting
 * for them. This means the click handlers can be used before the user answers the request.
 */
package com.MineLia.screen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermissionUtil;
import com.gun0912.tedpermission.normal.TedPermission;
import com.galvedex.printerlib.IminPrintUtils;

import java.util.List;

public class MainMenu extends Activity {

	 /**
	  * Static, so it outlives this activity instance. It is assigned in onCreate before any
	  * listener is set, and the handlers below call it without a null check.
	  */
	 public static IminPrintUtils mIminPrintUtils;
	 
	static Context contmenu;

    /**
     * Callback for the request made in onCreate. Both outcomes are only printed and change no
     * state, so a denial does not stop the printer setup.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            System.out.println("permission granted==============");
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            System.out.println("permission denied=============="+deniedPermissions.toString());
        }

    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridmenu);
		contmenu = this;

		// Relaxes the thread policy so StrictMode reports no violations for disk or network access
		// made on the UI thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

        LinearLayout col01 = findViewById(R.id.linlaycol01);
        LinearLayout colStatus = findViewById(R.id.linlayhazirbhav);
        LinearLayout linlaycol11 = findViewById(R.id.linlaycol11);


            // From API 33 the three READ_MEDIA permissions take the place of the external-storage
            // pair used on older versions. The request dialog is launched only when isGranted
            // returns false for the list.
            if (Build.VERSION.SDK_INT >= 33) {
                if (TedPermissionUtil.isGranted(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)) {
                    System.out.println("alll granted==============");
                } else {
                    System.out.println("notttt granted1==============");
                    TedPermission.create()
                            .setPermissionListener(permissionlistener)
                            .setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
                            .check();
                }
            } else {
                if (TedPermissionUtil.isGranted(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    System.out.println("alll granted==============");
                } else {
                    System.out.println("notttt granted2==============");
                    TedPermission.create()
                            .setPermissionListener(permissionlistener)
                            .setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .check();
                }
            }

         if (mIminPrintUtils == null) {
            mIminPrintUtils = IminPrintUtils.getInstance(MainMenu.this);
        }

         
         // Fetches the instance again and opens the USB connection. If either call throws, the
         // trace is printed and onCreate goes on, so the field still holds an instance but the
         // connection may not be open.
         try {
	        	
	        	mIminPrintUtils = IminPrintUtils.getInstance(MainMenu.this);
	        	mIminPrintUtils.initPrinter(IminPrintUtils.PrintConnectType.USB);

		} catch (Exception e) {
			e.printStackTrace();
		}
         
        // Text size 26 applies to every line. Style 1 is set only for the title and reset to 0 for
        // the body. The two feed calls add space after the greeting and after the closing line.
        col01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mIminPrintUtils.setTextSize(26);
                mIminPrintUtils.setTextStyle(1);
                mIminPrintUtils.printText("Printer Demo" + "\n");
                mIminPrintUtils.setTextStyle(0);
                mIminPrintUtils.printText("Your printer is ready to print successfully." + "\n");
                mIminPrintUtils.printText("Welcome Acme Labs." + "\n");
                mIminPrintUtils.printAndFeedPaper(20);
                mIminPrintUtils.printText("123456789012345678901234567890123456789012345678901234567890" + "\n");
                mIminPrintUtils.printText("Thank you" + "\n");
                mIminPrintUtils.printAndFeedPaper(100);

            }
        });

        linlaycol11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mIminPrintUtils.partialCut();
            }
        });

        // initPrinter runs again before each query. Codes 0, 1, 3, 7, 8 and 99 map to messages.
        // Any other code, such as 2, leaves the string empty, so an empty toast is shown.
        colStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                mIminPrintUtils.initPrinter(IminPrintUtils.PrintConnectType.USB);
                int status = mIminPrintUtils.getPrinterStatus(IminPrintUtils.PrintConnectType.USB);
                String string = "";
                if (status == 0){
                    string = "Status = Printer is functioning normally.";
                }else if (status == 1){
                    string = "Status = Printer is not connected or powered on.";
                }else if (status == 3){
                    string = "Status = Print head is open, and the printer cannot operate normally.";
                }else if (status == 7){
                    string = "Status = Out of paper, the printer cannot continue printing.";
                }else if (status == 8){
                    string = "Status = Paper is about to run out, alerting the user that the paper supply is low.";
                }else if (status == 99){
                    string = "Status = Other error, possibly unknown or undefined.";
                }
                Toast.makeText(MainMenu.this,""+string, Toast.LENGTH_LONG).show();
            }
        });

	}
	@Override
	protected void onDestroy() {
		// Disconnects through a fresh getInstance call rather than the static field, before the
		// superclass teardown.
		IminPrintUtils.getInstance(MainMenu.this).disConnectDevices();
		super.onDestroy();
	}
	
	/**
	 * After the default back handling, finish closes this screen and moveTaskToBack(true) sends
	 * the task to the background.
	 */
	public void onBackPressed()
    {
    super.onBackPressed();
    finish();
    moveTaskToBack(true);
    }
	
}
