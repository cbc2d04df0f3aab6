// Stand-in for DS Photo Editor's editor screen (not served by any registry here). Its
// ds_photo_editor_api_key is a licence check that no vendor can answer here, so it always
// refuses: it finishes with RESULT_CANCELED and edits nothing.
package com.dsphotoeditor.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

public class DsPhotoEditorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
