/*
 * Lets the user pick one calendar year that has diary entries and starts ConvertService in the
 * foreground for that year. Setup takes the diary time range, splits it into yearly periods with
 * DatePeriod, counts the non-deleted entries of each year with a content query, and lists only
 * years with at least one entry in a spinner. The convert button starts disabled and is enabled
 * only when Google Drive is in use with permission granted and the service is not running: at once
 * for subscribers, or once the interstitial ad has loaded or failed to load. After the service
 * starts, a non-subscriber with a loaded ad sees it and the activity finishes when it closes;
 * otherwise the activity finishes at once.
 */
package com.zennolix.memotto.core.vc.etc;

import com.zennolix.memotto.R;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import app.prefs.PrefsStore;
import app.db.where.BooleanFilter;
import app.db.where.RangeFilter;
import app.db.where.SelectionBuilder;

import com.zennolix.memotto.core.model.AppPreferences;
import com.zennolix.memotto.core.model.DatePeriod;
import com.zennolix.memotto.core.content.ContentRepository;
import com.zennolix.memotto.core.content.MemottoProvider;
import com.zennolix.memotto.core.photoview.MemottoActivity;
import com.zennolix.memotto.core.service.ConvertService;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;
import com.zennolix.memotto.storage.StorageSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ConvertActivity extends MemottoActivity implements AdapterView.OnItemSelectedListener
{
    //
    // 選択された期間の変換サービスを起動する
    //
    private void startConversion()
    {
        // A second start is ignored while a conversion runs, and the activity stays open.
        if(ConvertService.isServiceRunning(this))
            return;

        Intent intent = new Intent(getApplication(), ConvertService.class);
        // The period is passed as the year and the start and end instants in milliseconds taken
        // from the selected row.
        ConvertService.putConversionExtras(intent, selectedItem.year, selectedItem.startDate.getTime(), selectedItem.endDate.getTime());
        // ContextCompat calls startForegroundService on API 26 and later and startService below
        // that.
        ContextCompat.startForegroundService(this, intent);

        // サービス起動後にインタースティシャル広告を表示する
        showAdOrFinish();
    }

    //
    // ConvertService が実行中でなければ[変換開始]ボタンを有効化する
    //
    private void enableConvertButton()
    {
        // Called from setup and from both ad outcomes; a running service keeps the button
        // disabled.
        if (!ConvertService.isServiceRunning(this))
            convertButton.setEnabled(true);
    }

    //
    // インタースティシャル広告を表示する(表示できないときは終了する)
    //
    private void showAdOrFinish()
    {
        // Subscribers never see an ad; a non-subscriber whose ad is not loaded also finishes
        // directly.
        if (!premium && interstitialAd.isLoaded())
            interstitialAd.show();
        else
            finish();
    }

    @Override
    protected void setupContent(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_convert);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        Spinner ddl = (Spinner)findViewById(IdResources.target);
        populateTargets(ddl);

        convertButton = (Button)findViewById(IdResources.convert);
        // Stays disabled until enableConvertButton passes its check.
        convertButton.setEnabled(false);
        {
            // premiumのときは広告不要、非premiumのときのみインタースティシャル広告を表示する
            AppPreferences appPrefs = new AppPreferences(this);
            premium = appPrefs.isSubscribed();
            PrefsStore prefs = new StorageSettings(this);
            // Conversion requires Drive to be enabled and authorized; otherwise the button is
            // never enabled.
            if (prefs.isUsingGoogleDrive() && prefs.isDrivePermissionGranted()) {
                if (!premium) {
                    interstitialAd = new InterstitialAd(this);
                    loadInterstitial(interstitialAd, convertButton);
                }
                else
                    enableConvertButton();
            } else {
                // The indefinite snackbar is the only way forward; its action opens settings and
                // finishes this screen, so going back does not return here.
                Snackbar.make(convertButton, StringIds.msg_set_to_user_google_drive, Snackbar.LENGTH_INDEFINITE).setAction(StringIds.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ConvertActivity.this, SettingsActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show();
            }
        }
    }

    public void onConvert(View v)
    {
        // Nothing happens while no year is selected, for example when the list is empty.
        if(selectedItem == null)
            return;

        startConversion();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        int pid = parent.getId();
        // Only the year spinner updates the selection.
        if(pid == IdResources.target)
        {
            ConvertItem item = (ConvertItem)parent.getSelectedItem();
            selectedItem = item;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        selectedItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi)
    {
        int id = mi.getItemId();
        if(id == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(mi);
    }

    private void populateTargets(Spinner spinner)
    {
        //
        // 最初と最後の投稿を取得し、期間を取得する
        //
        ContentRepository cr = new ContentRepository(this);
        long firstTime = cr.findLatestDiaryTime(true);
        // The two lookups, with true and false, give the bounds of the range that is split into
        // years.
        long lastTime = cr.findLatestDiaryTime(false);

        //
        // 年の期間ごとに投稿数をカウントする
        //
        ArrayList<ConvertItem> items = new ArrayList<>();

        ContentResolver cr1 = getContentResolver();
        Calendar cal = Calendar.getInstance();
        SelectionBuilder builder;

        DatePeriod period = new DatePeriod();
        period.setPeriodType(Calendar.YEAR);
        period.setRangeMillis(firstTime, lastTime);
        // One loop pass per yearly period; p is the i-th period counted from the start of the
        // range.
        int n = period.getCount();
        for(int i = 0; i < n; ++i)
        {
            // 期間を取得する
            Date p = period.addPeriods(i);
            Date st = period.getPeriodStart(p);
            Date et = period.getPeriodEnd(p);
            builder = new SelectionBuilder();
            // Only non-deleted diaries with a time inside [st, et) are counted for that year.
            builder.add(new RangeFilter("time", st.getTime(), et.getTime(), true, false));
            builder.add(new BooleanFilter("deleted_flg", false));

            // カウントクエリを実行する
            String sel = builder.toSql();
            String[] args = builder.getArgs();
            Uri uri = MemottoProvider.Table.DIARY.contentUri;
            // The query fetches all columns only to count rows through getCount.
            Cursor c = cr1.query(uri, null, sel, args, null);

            int count = c.getCount();
            // Closed right after counting, so no cursor outlives its loop pass.
            c.close();

            // 件数が0件より大きいときのみ追加
            if(count > 0)
            {
                cal.setTime(st);
                // The year is read from the period start using the default calendar.
                int year = cal.get(Calendar.YEAR);
                // For a year with 12 entries the label is fmt_convert_target_item formatted with
                // that year and 12.
                String sText = getString(StringIds.fmt_convert_target_item, year, count);
                ConvertItem item = new ConvertItem(year, st, et, sText);

                items.add(item);
            }
        }

        //
        // Spinnerに年の期間を設定する
        //
        ConvertItemAdapter adapter = new ConvertItemAdapter(this, items);
        spinner.setAdapter(adapter);
        // After layout the spinner reports its initial position through onItemSelected, so the
        // first listed year becomes selectedItem without user action.
        spinner.setOnItemSelectedListener(this);
    }

    //
    // create interstitial ad
    //
    private void loadInterstitial(InterstitialAd interstitialAd, final Button convertButton)
    {
        // The ad unit ID comes from string resources.
        interstitialAd.setAdUnitId(getString(StringIds.ad_unit_id_interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A loaded ad enables conversion, and showAdOrFinish will then show it.
                enableConvertButton();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed ad still enables conversion; showAdOrFinish then finishes directly
                // because isLoaded is false.
                enableConvertButton();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            // Closing the ad ends the flow that startConversion began.
            @Override
            public void onAdClosed() {
                // インタースティシャル広告が閉じられたとき
                finish();
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        // Loading is asynchronous; the listener above reacts to the outcome.
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Null until the spinner reports a selection, and again after onNothingSelected.
     */
    private ConvertItem selectedItem = null;
    private boolean premium = false;
    private InterstitialAd interstitialAd;
    private Button convertButton;

    /**
     * One spinner row: the year, its period start and exclusive end, and the display label.
     */
    static class ConvertItem
    {
        ConvertItem(int part, Date st, Date et, String t)
        {
            year = part;
            startDate = st;
            endDate = et;
            label = t;
        }

        int year;
        Date startDate, endDate;
        String label;
    }

    /**
     * ArrayAdapter would otherwise show toString, which ConvertItem does not override, so both the
     * closed and drop-down views set the label explicitly.
     */
    public static class ConvertItemAdapter extends ArrayAdapter<ConvertItem>
    {
        public ConvertItemAdapter(Context context, ArrayList<ConvertItem> items)
        {
            super(context, android.R.layout.simple_spinner_item, items);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View view;
            view = super.getDropDownView(position, convertView, parent);

            // The cast holds because the platform's simple spinner layouts are a single TextView.
            TextView tv = (TextView)view;
            ConvertItem item = getItem(position);
            tv.setText(item.label);

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            view = super.getView(position, convertView, parent);

            TextView tv = (TextView)view;
            ConvertItem item = getItem(position);
            tv.setText(item.label);

            return view;
        }
    }
}
