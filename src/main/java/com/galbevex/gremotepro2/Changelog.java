/*
 * Shows a dialog listing release notes newest first, as pairs of text views inside a linear layout
 * taken from the dialog's layout resource. The notes live in string-array fields. onCreate sets
 * the layout, wires the OK button to close the dialog, then calls addChange once per release.
 * addChange turns each array into one newline-joined block through getChangesStr. The order of the
 * addChange calls is the order shown on screen, and addChange depends on llChanges having been
 * looked up earlier in onCreate.
 */
package com.galbevex.gremotepro2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Changelog extends Dialog
{
    /**
     * Each array holds the lines for one release and is shown verbatim, one entry per line, so
     * every entry carries its own leading dash. Nothing walks these fields automatically: adding a
     * release needs both a new array here and a matching addChange call in onCreate.
     */
    String changes_1_6_3_10[] = { "- removed FC on Android ICS" };
    String changes_1_6_2_25[] = { "- added translations: Korean", "- minor fixes specially for Ice Cream Sandwich" };
    String changes_1_6_1_12[] = { "- completed translations for Russian, Slovak, Chinese", "- minor fixes", "- new skin can bo downloaded from server using application menu ( " +
                                  "eg. if you want to edit this skin)" };
    String changes_1_6_0_124[] = { "- voice command - launch any application you want using voice!", "- new Honeycomb application skin",
                                   "- redesigned menus and options", "- get more options in skins list - if you prefer old applets design you can download it from app",
                                   "- scroll to current track when you load page with containing this track", "- current track indicator",
                                   "- memory optimization", "- fixed problem with some buttons on gingerbread" };
    String changes_1_5_13_31[] = { "- communication tuned", "- restore previous applet when user run app from notification", "- memory leaks for external skins fixed",
                                   "- fixed some FC reported by users" };
    String changes_1_5_12_49[] = { "- shortcut for profiles - long press on Home sreen and select Shortcut option, then GRemotePro profiles", "- new high resolution app icon",
                                   "- fixed some FC reported by users" };
    String changes_1_5_11_102[] = { "- bugfix release - thanks for crasch reports" };
    String changes_1_5_11_96[] = { "- fixed some FC reported by users" };
    /**
     * Holds a single empty string, so getChangesStr turns it into just one newline and the heading
     * that uses it gets a blank line beneath it instead of a list.
     */
    String changes_price_to_4[] = { "" };
    String changes_1_5_11_74[] = { "- added translations: Czech, Russian, Chinese", "- new GRemotePro music Widget 4x2 - if you have a problems "
                                    + "with widgets please remove application and install again", "- new layout for old (4x1) music widget",
                                    "- fixed communication problem in widget", "- fixed some FC reported by users" };
    String changes_1_5_10_43[] = { "- better power managment in sleep mode", "- WiFi is now disabled after 15min in sleep mode (instead 2min in old version)",
                                   "- added app2sd feature", "- keep backlight on in GRace", "- minor fixes" };
    String changes_1_5_9_10[] = { "- fixed FC on some phones after touch", "- minor changes in some translations", "- sound feedback disabled as default",
                                  "- other fixes" };
    String changes_1_5_8_127[] = { "- added translations: Spanish, French, Polish, Slovak, German", "- added Aimp2 playlist support - please update the server",
                                   "- touchpad tuned a little more - no more random moves" };
    String changes_1_5_7_30[] = { "- added sound and vibration feedback (configured in preferences)", "- added confirmation message about WOL packet",
                                  "- FC removed when user load wrong skin directory" };
    String changes_1_5_6_10[] = { "- less random moves in touchpad" };
    String changes_1_5_5_38[] = { "- added support for more keyboard languages (now you can type all internationach letters, symbols etc.)",
                                  "- added skin support from SD card (/sdcard/Android/data/com.galbevex.gremotepro2/skins/)",
                                  "- added support for Sony Xperia phones", "- added new event on the server side: client connected and client disconnected",
                                  "- faster list tracks/files loading" };
    String changes_1_5_0_78[] = { "- added support for devices with 1024x600 (like Samsung Galaxy Tab)", "- checking BT/IP address to prevent FC" };
    String changes_1_5_0_25[] = { "- fixed network unreachable problem after device wake up" };
    String changes_1_5_0_12[] = { "- added support for 3G connection", "- better communication", "- minor fixes" };
    String changes_1_4_9_32[] = { "- Added incomming/End call events for widget and application", "- Added support for small screens (QVGA, confirmation needed)",
                                  "- Touchpad should work more smoothly" };
    String changes_1_4_8_12[] = { "- GRemotePro can be minimized now, please use Home button", "- Added tip about playlist/explorer limits",
                                  "- Removed automatick wake up service - modern devices does not allow use GSensor in sleep mode" };
    String changes_1_4_7_101[] = { "- Wake on Lan feature added, please update server to fill MAC address automatically, and create profiles again",
                                   "- Profile window keep results after screen rotation", "- Please create profiles again" };
    String changes_1_4_5_47[] = { "- Fixed FC on Desire when you try to use BT profiles", "- Tuned GMouse and GRace" };
    String changes_1_4_5_36[] = { "- GRemote Music Widget added" };
    String changes_1_4_3_51[] = { "- fixed FC in some situation when device lost connection" };
    String changes_1_4_2_31[] = { "- fixed \"Can't connect to server!\" message just after wake up" };
    String changes_1_4_1_27[] = { "- better power management for BT" };
    String changes_1_4_0_23[] = { "- some small fixes", "- a lot of changes on the server side", "- new price for server - $9.95" };
    String changes_1_3_6_37[] = { "- new GUI for settings menu", "- added ping to zoom for devices with multitouch", "- this changelog window changed ;)" };
    String changes_1_3_3_80[] = { "- this changelog window added", "- fixed problem, that caused Force Close during launching profile when the hardware keyboard was open", "- added landscape background for Welcome screen" };

    /**
     * Context the dialog was built with; addChange uses it to create every TextView it adds.
     */
    Context ctx;

    /**
     * Stays null until onCreate looks it up, so addChange can only run after that lookup.
     */
    LinearLayout llChanges;

    /**
     * Constructor
     * @param context
     */
    public Changelog(Context context)
    {
        super(context);
        // Only keeps the context for the views built later in addChange; all content is set up in
        // onCreate.
        this.ctx = context;
    }

    /**
     * Builds the changelog view
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById, otherwise the button and container lookups
        // below find nothing.
        setContentView(R.layout.changelog);
        // The title is a fixed literal rather than a string resource, so it does not follow the
        // device language.
        setTitle("GRemotePro changelog:");
        Button buttonOK = (Button) findViewById(R.id.buttOK);
        buttonOK.setOnClickListener(new OKListener());

        llChanges = (LinearLayout) findViewById(R.id.llChanges);



        // LinearLayout appends views in call order, so the heading without a version number
        // appears at the top and releases follow from newest to oldest; a new release belongs just
        // below it.
        addChange("New lower price - now it is only $4.95!!!", changes_price_to_4);
        addChange("1.6.3.10", changes_1_6_3_10);
        addChange("1.6.2.25", changes_1_6_2_25);
        addChange("1.6.1.12", changes_1_6_1_12);
        addChange("1.6.0.124", changes_1_6_0_124);
        addChange("1.5.13.31", changes_1_5_13_31);
        addChange("1.5.12.49", changes_1_5_12_49);
        addChange("1.5.11.102", changes_1_5_11_102);
        addChange("1.5.11.96", changes_1_5_11_96);
        addChange("1.5.11.74", changes_1_5_11_74);
        addChange("1.5.10.43", changes_1_5_10_43);
        addChange("1.5.9.10", changes_1_5_9_10);
        addChange("1.5.8.127", changes_1_5_8_127);
        addChange("1.5.7.30", changes_1_5_7_30);
        addChange("1.5.6.10", changes_1_5_6_10);
        addChange("1.5.5.38", changes_1_5_5_38);
        addChange("1.5.0.78", changes_1_5_0_78);
        addChange("1.5.0.25", changes_1_5_0_25);
        addChange("1.5.0.12", changes_1_5_0_12);
        addChange("1.4.9.32", changes_1_4_9_32);
        addChange("1.4.8.12", changes_1_4_8_12);
        addChange("1.4.7.101", changes_1_4_7_101);
        addChange("1.4.5.47", changes_1_4_5_47);
        addChange("1.4.5.36", changes_1_4_5_36);
        addChange("1.4.3.51", changes_1_4_3_51);
        addChange("1.4.2.31", changes_1_4_2_31);
        addChange("1.4.1.27", changes_1_4_1_27);
        addChange("1.4.0.23", changes_1_4_0_23);
        addChange("1.3.6.37", changes_1_3_6_37);
        addChange("1.3.3.80", changes_1_3_3_80);
    }

    /**
     * Generates list of changes as String for given array of changes descriptions
     * @param tabChanges
     * @return Generated String
     */
    private String getChangesStr(String tabChanges[])
    {
        // Appends every entry followed by a newline, so the result always ends with one; for
        // example the entries "- a" and "- b" give "- a", newline, "- b", newline. An empty array
        // gives an empty string, and a null array throws when its length is read.
        String strChanges = "";
        for (int i=0; i<tabChanges.length; i++)
            strChanges += tabChanges[i]+"\n";

        return strChanges;
    }

    /**
     * Adds change and view for it to layout
     * @param ver
     * @param changes
     */
    private void addChange(String ver, String changes[])
    {
        // Builds two views per release: a bold heading with 10 px side padding, then a 12 sp body
        // with 20 px padding so it sits indented under the heading.
        TextView tvVer = new TextView(ctx);
        tvVer.setText(ver);
        tvVer.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tvVer.setPadding(10, 0, 10, 0);
        llChanges.addView(tvVer);
        TextView tvChanges = new TextView(ctx);
        tvChanges.setTextSize(12);
        // The body keeps the trailing newline from getChangesStr, which leaves an empty line
        // before the next heading.
        tvChanges.setText(getChangesStr(changes));
        tvChanges.setPadding(20, 0, 20, 0);
        llChanges.addView(tvChanges);
    }



    /**
     * Listener for OK button on window
     */
    private class OKListener implements android.view.View.OnClickListener
    {
        /**
         * Closes the window when button pressed
         */
        public void onClick(View v)
        {
            // dismiss is the enclosing dialog's own method, reached from the inner class; nothing
            // else is released when the dialog closes.
            dismiss();
        }
    }
}
