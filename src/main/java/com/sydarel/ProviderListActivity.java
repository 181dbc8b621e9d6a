/*
 * Lists the provider accounts held by the bound RadioMeService and lets the user add new ones
 * through a picker dialog. A picker choice either opens the Facebook activity or stores a provider
 * type and starts a loader thread, whose run method authorizes or inserts that type and then posts
 * message 1 (refresh) or 2 (error) to handler. processMessage interprets those codes only while
 * the activity is resumed and the service is bound, and it reuses one cursor that onPause closes.
 * The service is bound in onStart and released in onStop, with bound recording whether an unbind
 * is still owed.
 */
package com.sydarel;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.sydarel.providers.FacebookProviderActivity;
import com.sydarel.providers.GmailProvider;
import com.sydarel.providers.LinkedInProvider;
import com.sydarel.providers.ProviderAccount;
import com.sydarel.providers.ReaderProvider;
import com.sydarel.providers.TwitterProvider;

public class ProviderListActivity extends ListActivity
    implements android.content.DialogInterface.OnClickListener, Runnable
{

    /**
     * Fed the cursor by processMessage; list positions map to provider items through
     * getProviderItem.
     */
    ProviderAdapter adapter;
    AlertDialog addProviderDialog;
    /**
     * Null until the first refresh after a resume; onPause closes it and sets it back to null, so
     * the next refresh queries afresh instead of calling requery on a closed cursor.
     */
    Cursor cursor;
    /**
     * Gates processMessage, so refresh and error messages that arrive while the activity is paused
     * are dropped.
     */
    boolean resumed = false;
    /**
     * Null until the service connection sets it; processMessage and toggleProvider check for null
     * before using it.
     */
    RadioMeService service;
    Handler handler = new ProviderListHandler(this);
    Thread loaderThread;
    /**
     * Written on the UI thread before loaderThread starts, so run reads the chosen value because
     * Thread.start makes earlier writes visible to the new thread.
     */
    int providerType;
    ProgressDialog progressDialog;
    private ServiceConnection serviceConnection = new ProviderListServiceConnection(this);
    boolean bound;

    public ProviderListActivity()
    {
        bound = false;
    }

    /**
     * Shows a cancelable progress dialog and hands the work to run on a new thread; processMessage
     * or onPause dismisses the dialog.
     */
    private void startLoading(int type)
    {
        providerType = type;
        progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading), true, true);
        progressDialog.show();
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Both window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.provider_list);
        adapter = new ProviderAdapter(this);
        setListAdapter(adapter);
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_yes, this);
        builder.setNegativeButton(R.string.dialog_no, this);
        AlertDialog.Builder addProviderBuilder = new AlertDialog.Builder(this);
        addProviderBuilder.setTitle(R.string.select_provider_dialog_title);
        addProviderBuilder.setItems(R.array.providers, this);
        addProviderDialog = addProviderBuilder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The same listener serves every dialog built here; clicks from any other dialog, such as
        // the error dialog's yes button, only close that dialog.
        if (dialog != addProviderDialog)
            return;
        // Maps picker rows to provider types that run handles: 0→1 (Twitter), 2→6 (LinkedIn), 3→3
        // (Gmail), 4→8 (RSS), 5→4 (SMS), 6→7 (Time); row 1 opens the Facebook activity with no
        // loader thread.
        switch (which){
            case 0:
                startLoading(1);
                return;

            case 1:
                startActivity(new Intent(getApplicationContext(), FacebookProviderActivity.class));
                return;

            case 2:
                startLoading(6);
                return;

            case 3:
                startLoading(3);
                return;

            case 4:
                startLoading(8);
                return;

            case 5:
                // The SMS and Time providers are checked for an existing active entry before a
                // second one is inserted; the other types are not checked here.
                if (service.hasActiveProvider(4))
                {
                    Toast toast = Toast.makeText(this, R.string.already_added_provider, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                } else
                {
                    startLoading(4);
                    return;
                }

            case 6:
                if (service.hasActiveProvider(7))
                {
                    Toast toast = Toast.makeText(this, R.string.already_added_provider, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                } else
                {
                    startLoading(7);
                    return;
                }

        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        // The chosen item is handed over through a static field, so it must be set before the
        // detail activity starts.
        ProviderDetailActivity.provider = adapter.getProviderItem(position);
        startActivity(new Intent(this, ProviderDetailActivity.class));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        resumed = false;
        if (cursor != null)
        {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
        // Requests a refresh; if the service is not yet bound, processMessage drops this message.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it isn't running.
        bindService(new Intent(this, RadioMeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // The flag lets onStop unbind exactly once per bind.
        bound = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (bound)
        {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    // Message 1 refreshes the provider list, message 2 reports a failed provider setup
    final void processMessage(Message message)
    {
        // Dropping messages here also leaves a showing progress dialog in place until a later
        // message or onPause dismisses it.
        if (!resumed || service == null)
            return;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        switch (message.what)
        {
        case 1:
            // The first refresh after a resume opens the cursor; later refreshes requery the same
            // one. Example: resume → message 1 queries; after an insert, message 1 again
            // requeries.
            if (cursor == null)
            {
                cursor = service.queryProviders();
            } else
            {
                cursor.requery();
            }
            adapter.setCursor(cursor);
            adapter.notifyDataSetChanged();
            // An empty list opens the picker straight away, so a user with no providers is
            // prompted to add one.
            if (adapter.getCount() == 0)
            {
                addProviderDialog.show();
            }
            break;

        case 2:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.dialog_yes, this);
            builder.setTitle(R.string.error_adding_provider_title);
            builder.setMessage(R.string.error_adding_provider_description);
            builder.create().show();
            break;

        default:
            break;
        }
    }

    public void onAddAction(View view)
    {
        addProviderDialog.show();
    }

    public void onBackAction(View view)
    {
        finish();
    }

    public void onPreferencesAction(View view)
    {
        startActivity(new Intent(this, PreferencesActivity.class));
    }

    // Sets up the provider type chosen in startLoading on the loader thread
    @Override
    public void run()
    {
        boolean failed = false;
        try
        {
            switch(providerType)
            {
            case 1:
                (new TwitterProvider()).startAuthorization(this);
                break;
            case 3:
                (new GmailProvider()).startAuthorization(this);
                break;
            case 4:
                // SMS, Time and RSS need no authorization; each is stored as a fixed account whose
                // id and name match its label.
                ProviderAccount smsAccount = new ProviderAccount();
                smsAccount.userId = "SMS";
                smsAccount.userName = "SMS";
                smsAccount.providerType = 4;
                service.insertProvider(smsAccount);
                break;
            case 5:
                (new ReaderProvider()).startAuthorization(this);
                break;
            case 6:
                (new LinkedInProvider()).startAuthorization(this);
                break;
            case 7:
                ProviderAccount timeAccount = new ProviderAccount();
                timeAccount.userId = "Time";
                timeAccount.userName = "Time";
                timeAccount.providerType = 7;
                service.insertProvider(timeAccount);
                break;
            case 8:
                ProviderAccount rssAccount = new ProviderAccount();
                rssAccount.userId = "RSS";
                rssAccount.userName = "RSS";
                rssAccount.providerType = 8;
                service.insertProvider(rssAccount);
                // RSS opens the detail screen on the new account at once and returns without
                // posting a message; the list is refreshed by onResume when the user comes back.
                ProviderDetailActivity.provider = rssAccount;
                startActivity(new Intent(this, ProviderDetailActivity.class));
                return;
            default:
                break;
            }
        }
        catch (Exception exception)
        {
            failed = true;
        }
        if (failed)
            handler.sendEmptyMessage(2);
        else
            handler.sendEmptyMessage(1);
    }

    /**
     * Ignored while the service is unbound; only the log line is written then.
     */
    public final void toggleProvider(long id, boolean active)
    {
        Log.d("ProviderListActivity", "toggleProvider(" + id + ", " + active + ")");
        if (service != null)
            service.setProviderActive(id, active);
    }
}
