/*
 * Builds the reader's tap-to-show overlay for an EbookScreen: a full-screen NavigationPanel
 * holding a top bar with a back button and a bottom bar with five controls, each made by
 * createPanel or createButton and attached to GameMessageDispatcher as soon as it is built.
 * Behaviour is wired as script text rather than Java callbacks, so each release event calls a
 * screen method by name, such as prevPage, applyFontSize, setTheme, showContents or nextPage.
 * Scripts find components by these names, so every name built here from the screen's name plus a
 * suffix must stay in step with the script text that mentions it.
 */
package com.evnenex.mtk.control.ebook;

import app.device.BitmapImage;
import com.evnenex.GameMessageDispatcher;
import com.evnenex.config.PalmUtils;
import com.evnenex.core.TileLayer;
import com.evnenex.core2.ScriptEvent;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.control.TextButton;
import com.dalretra.android.GameActivity;

/**
 * In-page navigation overlay with back, page turning, font, mode and
 * directory buttons.
 */
public final class ReaderNavigation {
	EbookScreen parent;
	private NavigationPanel navigationPanel;
	private UiComponent topBar;
	private TextButton backButton;
	private UiComponent bottomBar;
	private TextButton prevPageButton;
	private TextButton fontButton;
	private UiComponent modeSwitch;
	private TextButton directoryButton;
	private TextButton nextPageButton;

	ReaderNavigation(EbookScreen parent) {
		this.parent = parent;
		// The same string is the component name and appears inside the scripts below, so renaming
		// must change both.
		String panelName = parent.name + "_navigation";
		NavigationPanel nav = new NavigationPanel(this, panelName, parent);
		// As for every component here, createHandlers(2) runs before its first registerEvent call.
		nav.createHandlers(2);
		GameMessageDispatcher.attachComponent(nav);
		// A tap on the empty overlay fades it out over 300 ms, and the end of the fade hides it,
		// so the overlay closes itself without help from the screen.
		ScriptEvent release = new ScriptEvent("onPointerRelease");
		release.setScriptText(panelName + ".fadeOut(300);");
		nav.registerEvent(release);
		release = new ScriptEvent("onFadeOut");
		release.setScriptText(panelName + ".setVisible(false);");
		nav.registerEvent(release);

		navigationPanel = nav;
		// Hidden at start; getNavigation hands it to callers that show it.
		navigationPanel.visible = false;

		// The bar starts at -1% and is 102% wide, so it overhangs each side by one percent; it
		// covers the top 10% of the overlay.
		topBar = createPanel(parent.name + "_topbar",
				PalmUtils.parsePercent("-1%"), 0,
				PalmUtils.parsePercent("102%"), PalmUtils.parsePercent("10%"),
				navigationPanel, "reader_navigation_bg.png",
				PalmUtils.parsePercent("100%"), PalmUtils.parsePercent("100%"));

		// Back button sits at the bar's left edge, 35% wide with 120x46 frames; its frame width is
		// given as 80% and frame height as -1, the reverse of the bottom buttons.
		backButton = createButton(parent.name + "_backbut", 0,
				PalmUtils.parsePercent("35%"), PalmUtils.parsePercent("100%"),
				topBar, "reader_navigation_back.png", new int[] { 120, 46 },
				PalmUtils.parsePercent("80%"), -1);
		backButton.text = "返回";
		// Four entries of 16777215, which is 0xFFFFFF, white.
		backButton.normalColors = new int[] { 16777215, 16777215, 16777215, 16777215 };
		backButton.createHandlers(2);
		// Release hides the whole screen named by parent.name, clears the button's selection and
		// gives focus back to the last focused screen; every button here marks itself selected on
		// press and clears that on release.
		release = new ScriptEvent("onPointerRelease");
		release.setScriptText(parent.name
				+ ".setVisible(false);this.setSelected(false);system.getLastFocusScreen().setFocus(true);");
		backButton.registerEvent(release);
		release = new ScriptEvent("onPointerPress");
		release.setScriptText("this.setSelected(true);");
		backButton.registerEvent(release);
		// Starts at 90% and is 11% high, reaching 101% of the overlay; the five bottom controls
		// split it into 20% slots at x 0, 20, 40, 60 and 80%.
		bottomBar = createPanel(parent.name + "_bottombar",
				PalmUtils.parsePercent("-1%"),
				PalmUtils.parsePercent("90%"), PalmUtils.parsePercent("102%"),
				PalmUtils.parsePercent("11%"), navigationPanel,
				"reader_navigation_bg.png", PalmUtils.parsePercent("100%"),
				PalmUtils.parsePercent("100%"));

		// Each bottom button is 20% wide and full bar height, with 68x68 frames.
		prevPageButton = createButton(parent.name + "_prepagebut", 0,
				PalmUtils.parsePercent("20%"), PalmUtils.parsePercent("100%"),
				bottomBar, "reader_navigation_backward.png", new int[] { 68, 68 },
				-1, PalmUtils.parsePercent("80%"));
		release = new ScriptEvent("onPointerRelease");
		release.setScriptText(parent.name
				+ ".prevPage();this.setSelected(false);");
		prevPageButton.createHandlers(2);
		prevPageButton.registerEvent(release);
		release = new ScriptEvent("onPointerPress");
		release.setScriptText("this.setSelected(true);");
		prevPageButton.registerEvent(release);

		fontButton = createButton(parent.name + "_fontbut",
				PalmUtils.parsePercent("20%"), PalmUtils.parsePercent("20%"),
				PalmUtils.parsePercent("100%"), bottomBar,
				"reader_navigation_font.png", new int[] { 68, 68 }, -1,
				PalmUtils.parsePercent("80%"));
		release = new ScriptEvent("onPointerRelease");
		release.setScriptText(parent.name
				+ ".applyFontSize();this.setSelected(false);");
		fontButton.createHandlers(2);
		fontButton.registerEvent(release);
		release = new ScriptEvent("onPointerPress");
		release.setScriptText("this.setSelected(true);");
		fontButton.registerEvent(release);
		// Holder for the two theme buttons in the middle slot; it passes no resource name and -1
		// for both frame sizes.
		UiComponent modePanel = createPanel(parent.name
				+ "_swicthModebut", PalmUtils.parsePercent("40%"), 0,
				PalmUtils.parsePercent("20%"), PalmUtils.parsePercent("100%"),
				bottomBar, null, -1, -1);
		String brightId = parent.name + "_modeBright";
		String nightId = parent.name + "_modeNight";
		// Both theme buttons fill the holder and overlap, so which one shows is decided by
		// visibility alone.
		TextButton brightButton = createButton(brightId, 0,
				PalmUtils.parsePercent("100%"), PalmUtils.parsePercent("100%"),
				modePanel, "reader_navigation_bright.png", new int[] { 68, 68 },
				-1, PalmUtils.parsePercent("80%"));
		// Bright calls setTheme(0), then hides itself and shows the night button, so the visible
		// button toggles on every tap.
		release = new ScriptEvent("onPointerRelease");
		release
				.setScriptText(parent.name
						+ ".setTheme(0);"
						+ brightId
						+ ".setVisible(false);"
						+ nightId
						+ ".setVisible(true);this.setSelected(false);");
		brightButton.createHandlers(2);
		brightButton.registerEvent(release);
		release = new ScriptEvent("onPointerPress");
		release.setScriptText("this.setSelected(true);");
		brightButton.registerEvent(release);
		// Bright starts hidden, so the night button is the one shown first.
		brightButton.visible = false;
		TextButton nightButton = createButton(nightId, 0,
				PalmUtils.parsePercent("100%"), PalmUtils.parsePercent("100%"),
				modePanel, "reader_navigation_night.png", new int[] { 68, 68 },
				-1, PalmUtils.parsePercent("80%"));
		// Night calls setTheme(1) and swaps the visibility back to the bright button.
		release = new ScriptEvent("onPointerRelease");
		release
				.setScriptText(parent.name
						+ ".setTheme(1);"
						+ nightId
						+ ".setVisible(false);"
						+ brightId
						+ ".setVisible(true);this.setSelected(false);");
		nightButton.createHandlers(2);
		nightButton.registerEvent(release);
		release = new ScriptEvent("onPointerPress");
		release.setScriptText("this.setSelected(true);");
		nightButton.registerEvent(release);
		// Only the holder is kept in a field; the two theme buttons are reached through their
		// script names.
		modeSwitch = modePanel;
		directoryButton = createButton(parent.name + "_directorybut",
				PalmUtils.parsePercent("60%"), PalmUtils.parsePercent("20%"),
				PalmUtils.parsePercent("100%"), bottomBar,
				"reader_navigation_menu.png", new int[] { 68, 68 }, -1,
				PalmUtils.parsePercent("80%"));
		release = new ScriptEvent("onPointerRelease");
		release.setScriptText(parent.name
				+ ".showContents();this.setSelected(false);");
		directoryButton.createHandlers(2);
		directoryButton.registerEvent(release);
		release = new ScriptEvent("onPointerPress");
		release.setScriptText("this.setSelected(true);");
		directoryButton.registerEvent(release);
		nextPageButton = createButton(parent.name + "_nextpagebut",
				PalmUtils.parsePercent("80%"), PalmUtils.parsePercent("20%"),
				PalmUtils.parsePercent("100%"), bottomBar,
				"reader_navigation_forward.png", new int[] { 68, 68 }, -1,
				PalmUtils.parsePercent("80%"));
		release = new ScriptEvent("onPointerRelease");
		release
				.setScriptText(parent.name
						+ ".nextPage();this.setSelected(false);");
		nextPageButton.createHandlers(2);
		nextPageButton.registerEvent(release);
		release = new ScriptEvent("onPointerPress");
		release.setScriptText("this.setSelected(true);");
		nextPageButton.registerEvent(release);
	}

	/**
	 * Builds a plain component at the given anchor and size, takes the parent's name as title when
	 * a parent is given, and adds the image as a one-frame TileLayer spanning the whole bitmap,
	 * with both offsets at 50% and frameW and frameH copied into the layer. If the image does not
	 * load, the component is still attached and returned, just without a sprite.
	 */
	private static UiComponent createPanel(String name, int anchorX,
			int anchorY, int width, int height, UiComponent parent,
			String resourceName, int frameW, int frameH) {
		UiComponent component = new UiComponent(name);
		component.width = width;
		component.height = height;
		component.anchorX = anchorX;
		component.anchorY = anchorY;
		if (parent != null) {
			component.title = parent.name;
		}
		BitmapImage image = EbookAssets.loadEbookImage(
				GameActivity.activityContext, resourceName);
		if (image != null) {
			TileLayer layer = new TileLayer();
			layer.tileType = 20000;
			layer.layerKind = 8;
			layer.isLoaded = true;
			layer.tileName = resourceName;
			layer.cachedImage = image;
			layer.indexMap = new byte[] { 0 };
			layer.setFrameSize(image.getWidth(), image.getHeight());
			layer.setFallbackIds(new int[] { 1 });
			layer.offsetX = layer.offsetY = PalmUtils.parsePercent("50%");
			layer.frameWidth = frameW;
			layer.frameHeight = frameH;
			layer.frameDelay = 3;
			layer.initialize();
			component.addSprite(layer);
		}
		GameMessageDispatcher.attachComponent(component);
		return component;
	}

	/**
	 * Works like createPanel but returns a TextButton whose anchorY is always 0, so only the
	 * horizontal position comes from the arguments, and frameSize decides how its image is split.
	 */
	private static TextButton createButton(String name, int anchorX,
			int width, int height, UiComponent parent, String resourceName,
			int[] frameSize, int frameW, int frameH) {
		TextButton button = new TextButton(name);
		button.width = width;
		button.height = height;
		button.anchorX = anchorX;
		button.anchorY = 0;
		if (parent != null) {
			button.title = parent.name;
		}
		BitmapImage image = EbookAssets.loadEbookImage(
				GameActivity.activityContext, resourceName);
		if (image != null) {
			TileLayer layer = new TileLayer();
			layer.tileType = 20000;
			layer.layerKind = 8;
			layer.isLoaded = true;
			layer.tileName = resourceName;
			layer.cachedImage = image;
			// With a frame size the image is cut into three frames, else it is used whole
			if (frameSize != null && frameSize.length >= 2) {
				layer.indexMap = new byte[] { 0, 1, 2 };
				layer.setFrameSize(frameSize[0], frameSize[1]);
				// One fallback id per entry of the index map, as in the single-frame branch.
				layer.setFallbackIds(new int[] { 2, 2, 1 });
			} else {
				layer.indexMap = new byte[] { 0 };
				layer.setFrameSize(image.getWidth(), image.getHeight());
				layer.setFallbackIds(new int[] { 1 });
			}
			layer.offsetX = layer.offsetY = PalmUtils.parsePercent("50%");
			layer.frameWidth = frameW;
			layer.frameHeight = frameH;
			layer.frameDelay = 3;
			layer.initialize();
			button.addSprite(layer);
		}
		// Registered and returned whether or not the image loaded.
		GameMessageDispatcher.attachComponent(button);
		return button;
	}

	public final String getNavigationName() {
		navigationPanel.createHandlers(2);
		return navigationPanel.name;
	}

	public final UiComponent getNavigation() {
		return navigationPanel;
	}
}
