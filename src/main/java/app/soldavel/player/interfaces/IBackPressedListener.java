package app.soldavel.player.interfaces;

/**
 * Lets the hosting activity pass a back press on to the current screen.
 */
public interface IBackPressedListener
{
    void onBackPressed();
}
