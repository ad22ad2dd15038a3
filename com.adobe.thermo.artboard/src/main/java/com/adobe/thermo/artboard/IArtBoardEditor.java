package com.adobe.thermo.artboard;

public interface IArtBoardEditor
{
    boolean isEditing();
    /**
     * The runnable is stored for use after editing ends.
     */
    void setPostCloseOperation(Runnable post_close);
    /**
     * The cancel flag is passed straight through to the editor.
     */
    void endEditing(boolean cancel);
    /**
     * Called when the art board's player has been created.
     */
    void artBoardPlayerCreated();
}
