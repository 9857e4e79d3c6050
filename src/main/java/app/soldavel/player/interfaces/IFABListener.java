package app.soldavel.player.interfaces;

/**
 * Receives a floating action button event, with an int giving the mode.
 */
public interface IFABListener
{
    void onFABListener(int mode);
}
