/*
 * Quick Settings tile tied to RecordService through that service's static onDestroying flag. Each
 * time the panel starts listening, the tile is set inactive if the flag is true and active
 * otherwise. When the flag is true, a click launches MainActivity and collapses the panel.
 * Otherwise a click stops RecordService and marks the tile inactive.
 */
package com.ralsalia.android.tctgamerecorder.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.ralsalia.android.tctgamerecorder.MainActivity;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingsService extends TileService {

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        Log.e("ViewMe_YY", "onTileAdded");
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        Log.e("ViewMe_YY", "onTileRemoved");
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Log.e("ViewMe_YY", "onStartListening");

        // The tile is refreshed on every listening start, so it follows changes to the flag made
        // while the panel was closed.
        Tile tile = this.getQsTile();
        //  Query the static variable.
        if (RecordService.onDestroying) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        } else {
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }

    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        Log.e("ViewMe_YY", "onStopListening");
    }

    @Override
    public void onClick() {
        super.onClick();
        Tile tile = this.getQsTile();

        Log.e("ViewMe_YY", "OnClick, tile state is: " + tile.getState());

        //  Query the static variable.
        if (RecordService.onDestroying) {
            //  Launch MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            // started from a service, so it needs a task of its own
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAndCollapse(intent);
        } else {
            Intent intent = new Intent(this, RecordService.class);
            this.stopService(intent);
            this.getQsTile().setState(Tile.STATE_INACTIVE);
        }

        // Pushes the tile state to the system. In the launch branch the state is unchanged, so
        // this only refreshes the tile.
        this.getQsTile().updateTile();
    }
}
