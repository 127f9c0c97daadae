/*
 * Runnable that calls back into the file-information fragment when it runs. Mode 0 calls
 * updateScreen, mode 1 calls scrollTitle(false), and every other mode calls play().
 */
package app.fileinfo;

public final class DeferredAction implements Runnable {

    public final TakeFileInformationFragment owner;
    public final int mode;

    public DeferredAction(TakeFileInformationFragment takeFileInformationFragment, int mode) {
        this.mode = mode;
        this.owner = takeFileInformationFragment;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.updateScreen();
                break;
            case 1:
                owner.scrollTitle(false);
                break;
            default:
                owner.play();
                break;
        }
    }

}
