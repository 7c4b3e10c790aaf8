package com.solmeno.id3.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.concurrent.FutureTask;

/**
 * Runs a command through sh (or su) and collects its exit code and output.
 */
public class ShellUtils {

    public static class CommandResult {
        /** exit code, -1 when the command could not be run */
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }

    public static CommandResult execCmd(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\nexit\n");
            os.flush();
            os.close();
            // Both outputs are read while the command runs, the errors on a thread of their own, so
            // a command never waits on a full pipe.
            InputStream errorStream = process.getErrorStream();
            FutureTask<String> errors = new FutureTask<>(() -> read(errorStream));
            new Thread(errors).start();
            String output = read(process.getInputStream());
            int result = process.waitFor();
            return new CommandResult(result, output, errors.get());
        } catch (Exception e) {
            return new CommandResult(-1, null, e.toString());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString().trim();
    }
}
