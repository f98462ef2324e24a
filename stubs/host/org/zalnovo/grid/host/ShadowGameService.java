/*
 * Stand-in for the system's game service behind GameManager, which every device that the app
 * installs on has and Robolectric does not publish. getGameMode answers the mode that the host
 * holds (standard unless set), and the game state that the app reports is kept for a start or a
 * test to read. robolectric.properties names it for every start here.
 */
package org.zalnovo.grid.host;

import android.app.GameManager;
import android.app.GameState;
import android.content.Context;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameManager.class)
public class ShadowGameService {
    public int gameMode = GameManager.GAME_MODE_STANDARD;
    public GameState gameState;

    @Implementation
    protected void __constructor__(Context context, Handler handler) {}

    @Implementation
    protected int getGameMode() {
        return gameMode;
    }

    @Implementation
    protected void setGameState(GameState state) {
        gameState = state;
    }
}
