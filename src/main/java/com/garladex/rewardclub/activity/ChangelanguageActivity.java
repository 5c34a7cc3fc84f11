/*
 * Lets the member pick English or Indonesian and applies the choice by restarting the app on the
 * member screen. onCreate preselects a radio button from AppUtils.getLanguage. Save writes "in" or
 * "en" to the LANGUAGE preference, which ToolbarActivity.attachBaseContext reads through
 * AppUtils.applyLanguage. That happens only when a screen is created, so the change shows only on
 * screens built after the save.
 */
package com.garladex.rewardclub.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.MyButton;
import com.garladex.rewardclub.components.ToolbarActivity;

/**
 * Lets the member choose English or Indonesian. The choice is stored where AppUtils.getLanguage
 * reads it, and the member screen opens again in that language.
 */
public class ChangelanguageActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelanguage);
        setupToolbar(R.string.change_language);

        final RadioGroup languages = (RadioGroup) findViewById(R.id.rgLanguage);
        // Any result other than INDONESIA checks English, including a device in some other
        // language with no stored choice.
        languages.check(AppUtils.getLanguage(this) == AppUtils.Language.INDONESIA ? R.id.rbIndonesia : R.id.rbEnglish);
        MyButton saveButton = (MyButton) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the Indonesian button maps to "in". Any other state, including nothing
                // checked (id -1), saves "en".
                String language = languages.getCheckedRadioButtonId() == R.id.rbIndonesia ? "in" : "en";
                AppUtils.putPreference(ChangelanguageActivity.this, AppUtils.LANGUAGE, language);
                // The screens open before the change still show the old language, so they go.
                Intent intent = new Intent(ChangelanguageActivity.this, MemberActivity.class);
                // CLEAR_TASK takes effect only together with NEW_TASK, so both flags are needed
                // for MemberActivity to be the only screen left.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
