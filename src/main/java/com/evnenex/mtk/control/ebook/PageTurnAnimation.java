/*
 * Slides two pages sideways for a page turn: the constructor picks a 300 ms translation, update
 * advances it and copies its x position into offset, and draw paints the current page at offset
 * with the next page one screen width to its right. Callers drive update each frame and poll
 * isFinished, which turns true once the animation is dropped.
 */
package com.evnenex.mtk.control.ebook;

import app.device.Graphics;
import com.evnenex.config.Logger;
import com.evnenex.mtk.UiComponent;
import com.evnenex.mtk.animation.Animation2;
import com.evnenex.mtk.animation.TranslateAnimation2;
import com.evnenex.mtk.animation.Transformation2;

/**
 * Handles horizontal page sliding animation when turning pages.
 */
public final class PageTurnAnimation {
	private PageContent currentPage;
	private PageContent nextPage;
	private Animation2 animation;
	private Transformation2 transformation;
	private int offset = 0;
	private Logger tag = Logger.forTag("EBookPageTurning");

	PageTurnAnimation(int direction, PageContent current, PageContent next,
			PageLayout layout, long flipId) {
		currentPage = current;
		nextPage = next;
		// Direction 1 moves offset from 0 to -width, so with width 480 halfway gives -240 and the
		// next page starts at x 240; -1 runs from -width back to 0, and any other value leaves no
		// animation, so isFinished is true at once.
		if (direction == -1) {
			animation = new TranslateAnimation2(-layout.width, 0.0F, 0.0F, 0.0F);
		} else if (direction == 1) {
			animation = new TranslateAnimation2(0.0F, -layout.width, 0.0F, 0.0F);
		}

		if (animation != null) {
			animation.setDuration(300L);
			animation.setStartOffset(0L);
		}

	}

	public final void update() {
		if (animation != null) {
			if (!animation.isInitialized()) {
				animation.initialize(0, 0, 0, 0);
			}

			if (transformation == null) {
				transformation = new Transformation2();
			}

			boolean running = animation.getTransformation(transformation);
			if ((transformation.getTypes() & Transformation2.TYPE_POSITION) == Transformation2.TYPE_POSITION) {
				offset = (int) transformation.getPositionX();
			}

			if (!running) {
				animation.end();
				animation = null;
			}

			UiComponent.markRepaintNeeded();
		}
	}

	public final boolean isFinished() {
		return animation == null;
	}

	public final void draw(Graphics g, PageLayout layout) {
		g.translate(offset, 0.0F);
		g.setClip(0, 0, layout.width, layout.height);
		currentPage.draw(g, layout);
		g.translate(layout.width, 0.0F);
		g.setClip(0, 0, layout.width, layout.height);
		nextPage.draw(g, layout);
		g.translate(-layout.width, 0.0F);
		g.translate(-offset, 0.0F);
	}
}
