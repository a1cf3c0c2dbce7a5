/*
 * Handles a click on the dialog's positive button, whatever its index, by having the activity open
 * the system accessibility settings.
 */
package zte.com.cn.lovetalk;

import android.content.DialogInterface;

class ServiceDialogListener implements DialogInterface.OnClickListener
{
    final SettingsActivity settings;
    
    ServiceDialogListener(SettingsActivity settingsActivity)
    {
        settings = settingsActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int btnIndex)
    {
        settings.enableService(null);
    }
}
