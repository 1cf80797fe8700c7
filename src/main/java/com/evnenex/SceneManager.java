package com.evnenex;

import com.evnenex.core2.StateBag;
import com.evnenex.mtk.ComponentContainer;
import com.evnenex.mtk.UiComponent;

/**
 * Static access to the running page for the widgets: its components, its script runtime and the
 * requests it sends. All of it lives in the one MainCanvas.
 */
public final class SceneManager {
    public static ComponentContainer getInstance() {
        return GameMidlet.getMainCanvas().getContainer();
    }

    public static ComponentContainer getContainer() {
        return getInstance();
    }

    public static UiComponent findComponent(String name) {
        return getInstance().findByName2(name);
    }

    public static void sendRequest(StateBag request) {
        GameMidlet.getMainCanvas().canProcess(request);
    }

    public static void runScript(String script) {
        GameMidlet.getMainCanvas().gameCanvas.runScript("SceneManager", script, true);
    }
}
