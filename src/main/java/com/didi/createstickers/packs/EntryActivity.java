/*
 * Loads the packs in the background when the activity is created, then starts the pack list with
 * them and closes itself; destroying it first cancels the load.
 */
package com.didi.createstickers.packs;

import android.content.Intent;
import android.os.Bundle;

import com.didi.createstickers.BaseActivity;

/**
 * The launcher: loads the packs, then opens the pack list with them.
 */
public class EntryActivity extends BaseActivity {

    private StickerPackLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new StickerPackLoader(packs -> {
            Intent intent = new Intent(this, StickerPackListActivity.class);
            intent.putParcelableArrayListExtra("sticker_pack_list", packs);
            startActivity(intent);
            finish();
        }, this, null);
        loader.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled task never reaches onPostExecute, so the list is not opened after this
        // activity is gone.
        loader.cancel(true);
    }
}
