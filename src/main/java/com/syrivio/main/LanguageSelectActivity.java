/*
 * Shows the current app language and lets the user switch among English, German, Spanish and
 * French. Tapping the language row opens a single-choice dialog. Each tap in it saves the chosen
 * locale through Utils, applies it with Lingver and pushes it into the base context's resource
 * configuration. The OK button refreshes the label from the saved value and recreates the activity
 * so its strings reload.
 */
package com.syrivio.main;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.syrivio.main.Util.Utils;
import com.yariksoffice.lingver.Lingver;

import java.util.Arrays;
import java.util.Locale;

public class LanguageSelectActivity extends AppCompatActivity {

    TextView curlng;
    Configuration configuration;

    /**
     * Locale has no built-in Spanish constant, so one is made from the "es" language code.
     */
    final Locale SPANISH = new Locale("es");

    RelativeLayout llayout;

    Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_select);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        curlng = findViewById(R.id.curLang);


        // Kept in a field so the dialog listener can change its locale and write it back to the
        // resources.
        configuration = getResources().getConfiguration();

        curlng.setText(Utils.readlanguage(this).getDisplayName());

        llayout = findViewById(R.id.languageBtn);

        llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Display names are rendered in the current default locale, and the saved locale's
                // name is rendered the same way, so the two can be compared as strings.
                final String Language[] = {Locale.ENGLISH.getDisplayName(), Locale.GERMAN.getDisplayName(), SPANISH.getDisplayName(), Locale.FRENCH.getDisplayName()};

                AlertDialog.Builder alertadd = new AlertDialog.Builder(LanguageSelectActivity.this);

                // indexOf gives -1 when the saved language is not one of the four, and the dialog
                // then opens with no item checked.
                int idx = Arrays.asList(Language).indexOf(Utils.readlanguage(LanguageSelectActivity.this).getDisplayName());

                alertadd.setTitle(getString(R.string.select_language)).setSingleChoiceItems(Language, idx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Matches the tapped name against each option in turn. The choice is saved
                        // as soon as it is tapped, so closing the dialog without pressing OK still
                        // keeps it.
                        if (Language[which].equals(Locale.ENGLISH.getDisplayName())) {
                            configuration.setLocale(Locale.ENGLISH);
                            Utils.savelanguage(LanguageSelectActivity.this, Locale.ENGLISH);
                            Lingver.getInstance().setLocale(LanguageSelectActivity.this, Locale.ENGLISH);
                        }

                        if (Language[which].equals(Locale.GERMAN.getDisplayName())) {
                            configuration.setLocale(Locale.GERMAN);
                            Utils.savelanguage(LanguageSelectActivity.this, Locale.GERMAN);
                            Lingver.getInstance().setLocale(LanguageSelectActivity.this, Locale.GERMAN);
                        }

                        if (Language[which].equals(Locale.FRENCH.getDisplayName())) {
                            configuration.setLocale(Locale.FRENCH);
                            Utils.savelanguage(LanguageSelectActivity.this, Locale.FRENCH);
                            Lingver.getInstance().setLocale(LanguageSelectActivity.this, Locale.FRENCH);
                        }

                        if (Language[which].equals(SPANISH.getDisplayName())) {
                            configuration.setLocale(SPANISH);
                            Utils.savelanguage(LanguageSelectActivity.this, SPANISH);
                            Lingver.getInstance().setLocale(LanguageSelectActivity.this, SPANISH);
                        }
                        // Runs after every tap and applies whichever locale the configuration now
                        // holds to the base context's resources.
                        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                    }
                }).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the saved locale back for the label; recreate then rebuilds the
                        // screen so its text uses the new language.
                        curlng.setText(Utils.readlanguage(LanguageSelectActivity.this).getDisplayName());
                        recreate();
                        dialog.dismiss();
                    }
                });
                alertadd.create().show();
            }
        });
    }

    /**
     * Treats the toolbar up arrow as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
