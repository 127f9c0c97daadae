/*
 * Declares an abstract runner for deprecated shell-style commands. Its factory takes one object
 * that is both a fragment host and a manager provider, and hands it, with its getManager() result,
 * to CommandRunnerImpl.
 */
package app.shell;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import app.host.FragmentHost;
import app.host.FragmentManagerProvider;

public abstract class CommandRunner {

    public static <T extends FragmentHost & FragmentManagerProvider> CommandRunner create(T activity) {
        return new CommandRunnerImpl(activity, activity.getManager());
    }

    @Deprecated public abstract void runCommand(String command, FileDescriptor fd,
                                                PrintWriter writer, String[] args);
}
