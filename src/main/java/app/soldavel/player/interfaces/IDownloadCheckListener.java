package app.soldavel.player.interfaces;

/**
 * Called with the position of the item whose download check changed.
 */
public interface IDownloadCheckListener
{
    void onCheck(int position);
}
