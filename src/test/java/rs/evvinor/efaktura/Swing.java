package rs.evvinor.efaktura;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Drives the real dialogs of a test: runs a blocking call aside, finds windows and components. */
public final class Swing {
    private static final ExecutorService ASIDE = Executors.newCachedThreadPool();

    public static <T> Future<T> aside(Callable<T> call) {
        return ASIDE.submit(call);
    }

    /** The first component of that type that passes the test in a showing window, within 10 s. */
    public static <C extends Component> C await(Class<C> type, Predicate<C> test) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                C c = w.isShowing() ? find(w, type, test) : null;
                if (c != null) {
                    return c;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No window shows a " + type.getSimpleName());
    }

    public static <C extends Component> C await(Class<C> type) throws InterruptedException {
        return await(type, c -> true);
    }

    public static <C extends Component> C find(Component root, Class<C> type, Predicate<C> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                C c = find(child, type, test);
                if (c != null) {
                    return c;
                }
            }
        }
        return null;
    }

    /** Closes what a test left open, so that the next one finds only its own windows. */
    public static void disposeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    public static <C extends Component> Predicate<C> named(String name) {
        return c -> name.equals(c.getName());
    }

    /** Presses the button with that text in the window of the component. */
    public static void click(Component inside, String text) throws Exception {
        AbstractButton b = find(SwingUtilities.getRoot(inside), AbstractButton.class,
                x -> text.equals(x.getText()));
        if (b == null) {
            throw new AssertionError("No button " + text);
        }
        SwingUtilities.invokeAndWait(b::doClick);
    }
}
