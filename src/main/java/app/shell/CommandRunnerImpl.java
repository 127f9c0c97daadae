package app.shell;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import androidx.fragment.app.FragmentManager;

import app.host.FragmentHost;

public class CommandRunnerImpl extends CommandRunner {
    public final FragmentHost host;
    public final FragmentManager manager;

    public CommandRunnerImpl(FragmentHost host, FragmentManager manager) {
        this.host = host;
        this.manager = manager;
    }

    /**
     * Writes the state of the manager's fragments and back stack, each line starting with command.
     */
    @Deprecated
    @Override
    public void runCommand(String command, FileDescriptor fd, PrintWriter writer, String[] args) {
        manager.dump(command, fd, writer, args);
    }
}
