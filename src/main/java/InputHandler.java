import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the game's score and invite server, whose address is the app property "server".
 * Each request is an HTTP POST of lines; the reply is lines of two tab-separated fields, the
 * first line being "true" or "false" and the text to show.
 */
public final class InputHandler
{
    public MainMidlet midlet;

    public InputHandler(MainMidlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Submits the pending score under the player's uid and reads the top count scores: row 0 is
     * the status and text, row 1 the player's rank, rows 2 to count + 1 a name and a score.
     */
    public String[][] fetchScores(int pendingScore, int count) throws Exception
    {
        String name = midlet.getAppProperty("uid");
        // An absent or empty uid is sent as "-", so the body's first line is never empty.
        if (name == null || name.equals(""))
        {
            name = "-";
        }
        // The body has three lines. Two more rows than count hold the status and the rank, so
        // count 10 reads 12 rows.
        return request("scores", name + "\n" + pendingScore + "\n" + count, count + 2);
    }

    /**
     * Asks the server to invite the given phone number with the message; row 0 is the status and
     * the text to show.
     */
    public String[][] sendInvite(String phone, String message) throws Exception
    {
        return request("invite", phone + "\n" + message, 1);
    }

    private String[][] request(String path, String body, int rows) throws Exception
    {
        // The path is appended with no separator, so the "server" property must end in "/".
        HttpConnection connection = (HttpConnection) Connector.open(midlet.getAppProperty("server") + path);
        try
        {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = connection.openOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // A non-200 reply throws before anything is read, so no partial table is returned.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new Exception("HTTP " + connection.getResponseCode());
            }

            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            // The whole reply is buffered before decoding, so a multi-byte UTF-8 character is
            // never split.
            while ((b = in.read()) != -1)
            {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");

            // Rows the reply leaves out stay null.
            String[][] table = new String[rows][2];
            int start = 0;
            // Using <= lets a trailing newline yield one last empty row: "a\n" gives "a" then "".
            // Lines beyond rows are ignored.
            for (int row = 0; row < rows && start <= text.length(); row++)
            {
                int end = text.indexOf('\n', start);
                if (end < 0)
                {
                    end = text.length();
                }
                String line = text.substring(start, end);
                // Only the first tab splits the line, so any later tabs stay in the second field.
                int tab = line.indexOf('\t');
                table[row][0] = tab < 0 ? line : line.substring(0, tab);
                table[row][1] = tab < 0 ? "" : line.substring(tab + 1);
                start = end + 1;
            }
            return table;
        }
        finally
        {
            // The connection is closed on the error paths too.
            connection.close();
        }
    }
}
