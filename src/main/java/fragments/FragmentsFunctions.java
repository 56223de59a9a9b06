package fragments;

/**
 * What MainActivity's options menu asks of the fragment shown in its container.
 */
public interface FragmentsFunctions {
    void refresh();

    void ok();

    void cancel();

    void innerRefresh();

    void finalize();

    void distribute();
}
