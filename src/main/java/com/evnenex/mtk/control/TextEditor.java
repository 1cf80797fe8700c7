/*
 * Declares two abstract operations: one to get text and one to open an editor.
 */
package com.evnenex.mtk.control;

public interface TextEditor
{

	public abstract void getText();

	public abstract void openEditor();
}
