/*
 * Seeds the products, bugs and bugs_activity tables over JDBC with eight rows, each of which
 * changes one condition, then runs GalteVel.main in-process with the date's words plus a user name
 * as arguments. It checks the captured standard output and asserts that only bug 1 is launched. It
 * then repeats the run in a child JVM whose launch command logs class loading to stderr, and
 * expects the same single launch on stdout.
 */
package galtevel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class GalteVelTest {
    /**
     * Milliseconds per minute. The int product is widened to long when it is subtracted from t.
     */
    private static final long MINUTE = 60 * 1000;

    @Test(timeout = 60000)
    public void launchesOnlyOpenVcacTriageRowsInsideTheLastHour() throws Exception {
        // Pinning today's clock to 12:30:00.000 keeps the hour before it (11:30 to 12:30) inside
        // one calendar day. Zero milliseconds lets the boundary rows land exactly on the window
        // edges.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 30);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date now = cal.getTime();
        long t = now.getTime();
        // bug id, product id, status, activity time, field id, removed value
        Object[][] rows = {
            {1, 1, "NEW", t - 30 * MINUTE, 16, "rdo-triage"},       // launched
            {2, 1, "NEW", t - 60 * MINUTE, 16, "rdo-triage"},       // exactly one hour back
            {3, 1, "NEW", t, 16, "rdo-triage"},                     // exactly at the given time
            {4, 1, "resolved", t - 30 * MINUTE, 16, "rdo-triage"},
            {5, 1, "closed", t - 30 * MINUTE, 16, "rdo-triage"},
            {6, 2, "NEW", t - 30 * MINUTE, 16, "rdo-triage"},       // another product
            {7, 1, "NEW", t - 30 * MINUTE, 17, "rdo-triage"},       // another field
            {8, 1, "NEW", t - 30 * MINUTE, 16, "other"},            // another removed value
        };
        try (Connection conn = DriverManager.getConnection(GalteVel.DB_URL, GalteVel.USER, GalteVel.PASS);
             Statement stmt = conn.createStatement();
             PreparedStatement bug = conn.prepareStatement("INSERT INTO bugs VALUES (?, ?, ?)");
             PreparedStatement activity = conn.prepareStatement(
                     "INSERT INTO bugs_activity VALUES (?, NULL, 1, ?, ?, '', ?)")) {
            // Empties all three tables so that rows left from earlier runs can't add launches.
            for (String table : new String[] {"products", "bugs", "bugs_activity"}) {
                stmt.executeUpdate("DELETE FROM " + table);
            }
            stmt.executeUpdate("INSERT INTO products VALUES (1, 'vCAC'), (2, 'Other')");
            for (Object[] row : rows) {
                bug.setInt(1, (Integer) row[0]);
                bug.setInt(2, (Integer) row[1]);
                bug.setString(3, (String) row[2]);
                bug.executeUpdate();
                activity.setInt(1, (Integer) row[0]);
                // Rows built from t hold Long values, so this cast works, while the literal ids
                // box as Integer.
                activity.setTimestamp(2, new Timestamp((Long) row[3]));
                activity.setInt(3, (Integer) row[4]);
                activity.setString(4, (String) row[5]);
                activity.executeUpdate();
            }
        }

        // Date.toString splits on spaces into weekday, month, day, time, zone and year, and each
        // becomes a separate argument.
        List<String> args = new ArrayList<>(Arrays.asList(now.toString().split(" ")));
        args.add("alice");
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            GalteVel.main(args.toArray(new String[0]));
        } finally {
            System.setOut(out);
        }
        System.out.print(captured);
        // Bug 2 at exactly one hour back and bug 3 at exactly t are both expected to be left out.
        // Rows 4 to 8 each fail one filter: status, product, field or removed value.
        assertEquals(Arrays.asList(1), launched(captured.toString()));

        // A LaunchProject that writes much to its error stream must not hang the run.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
                "-Dgaltevel.db.url=" + GalteVel.DB_URL, "-Dgaltevel.db.user=" + GalteVel.USER,
                "-Dgaltevel.db.password=" + GalteVel.PASS,
                "-Dgaltevel.launch=java -Xlog:class+load:stderr stubs/LaunchProject.java 127.0.0.1 root secret",
                "galtevel.GalteVel"));
        command.addAll(args);
        // Discarding stderr means the child's heavy class-load logging has no pipe to fill.
        // readAllBytes then reads stdout until the child exits, and the 60-second timeout ends the
        // test if it never does.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(Arrays.asList(1), launched(new String(p.getInputStream().readAllBytes())));
    }

    /**
     * Returns the ids in order of appearance, or an empty list if none appear. Duplicates are
     * kept, so a double launch fails the assertion.
     */
    private static List<Integer> launched(String output) {
        List<Integer> launched = new ArrayList<>();
        // Group 1 captures the bug id passed to the launched program.
        Matcher m = Pattern.compile("stand-in: 127\\.0\\.0\\.1 root secret (\\d+) log alice jdoe@example")
                .matcher(output);
        while (m.find()) {
            launched.add(Integer.parseInt(m.group(1)));
        }
        return launched;
    }
}
