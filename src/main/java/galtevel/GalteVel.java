/*
 * Scans the open bugs of the product named 'vCAC' in a MySQL database and runs an external command
 * for each matching activity row from the hour before a given time. main parses that time and a
 * user name from the command line, and the constructor does all the work. It opens the connection,
 * looks up the product id, queries that product's unresolved and unclosed bugs, and then queries
 * each bug's activity rows with fieldid 16 that removed 'rdo-triage'. For each row inside the
 * one-hour window, it launches LAUNCH with the row's first column, echoes the child's output and
 * prints its exit code.
 */
package galtevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GalteVel {
    // JDBC driver name and database URL
     static final  String JDBC_DRIVER = "com.mysql.jdbc.Driver";  
     /**
      * Each of these settings is read from a -D system property, and the literal default applies
      * only when the property is absent.
      */
     static final String DB_URL = System.getProperty("galtevel.db.url", "jdbc:mysql://bugzilla-db.example/bugzilla");
    

    // Database credentials
    static final String USER = System.getProperty("galtevel.db.user", "<db_user>");
    static final String PASS = System.getProperty("galtevel.db.password", "<db_password>");
    // Command that starts LaunchProject; the activity row, "log", the user and the mail are added to it
    static final String LAUNCH = System.getProperty("galtevel.launch", "java -jar C:\\Bugzilla_new\\LaunchProject\\dist\\LaunchProject.jar 10.110.22.155 root <password>");
    /**
     * prest is reused for the product and bug queries; prest2 holds the per-bug activity query and
     * is closed after each bug.
     */
    private PreparedStatement prest=null;
    private PreparedStatement prest2=null;
    private Statement stmt = null;
    
    private ResultSet rs = null;
   
    public Connection conn = null;
    /**
     * The window is open at both ends: an activity time must be strictly after current_timestamp
     * minus one hour and strictly before current_timestamp.
     */
    public GalteVel(Date current_timestamp, String User)
    {
     
        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTime(current_timestamp);               // sets calendar time/date
        // For example, a current time of 14:30 gives oneHourBack at 13:30.
        cal.add(Calendar.HOUR, -1);      // subtracts 1 hour
        Date oneHourBack = cal.getTime();
        System.out.println(oneHourBack);
       

        try{  
		    	 //Register JDBC driver
		    	       
		    	      Class.forName(JDBC_DRIVER);

		    		  //Open a connection
		    	      System.out.println("Connecting to a selected database...");
		    	      // If the driver or connection fails, the error is only printed and conn
		    	      // stays null, so the first prepareStatement call below fails on it.
		    	      conn = DriverManager.getConnection(DB_URL, USER, PASS);
		    	      System.out.println("Connected database successfully...");
		    	      } 
		    	    catch(SQLException se)
		    	     	{
		    		  //Handle errors for JDBC
		    	    		 System.out.println("Handle errors for JDBC ");
		    	    		 se.printStackTrace();
		    	     	 } 
		    	 	   catch(Exception e)
		    	      {
		    	    	//Handle errors for Class.forName
		    	    	   System.out.println("Handle errors for Class.forName ");
		    	    	   e.printStackTrace();
		    	      } 
                 
try
        {
            String sql = "select id from products WHERE name ='vCAC'";
            prest = conn.prepareStatement(sql);
            ResultSet rs1 = prest.executeQuery();
            int vcac_product_id = 0;
            // If several products share the name, the last id read wins; if none match, the id
            // stays 0 and the bug query filters on product_id 0.
            while(rs1.next())
            {
            vcac_product_id = rs1.getInt(1);
            System.out.println(vcac_product_id);
            }
            rs1.last();
            String sql2 = "SELECT * FROM bugs WHERE bug_status != 'resolved' AND bug_status != 'closed' AND product_id = "+vcac_product_id;
            int bug_id = 0;
            prest = conn.prepareStatement(sql2);
            ResultSet rs2 = prest.executeQuery();
            while (rs2.next()) {
                // Column 1 of bugs is taken as the bug id used in the activity query.
                bug_id = rs2.getInt(1);
                String sql3 = "SELECT * FROM bugs_activity WHERE fieldid = 16 AND removed = 'rdo-triage' AND bug_id = " + bug_id;
                prest2 = conn.prepareStatement(sql3);
                ResultSet rs3 = prest2.executeQuery();
                
                System.out.println("BUG ACTIVITY STATUS of BUG_ID : " + bug_id);
                while (rs3.next()) {
                			System.out.println(rs3.getInt(1)+"\t"+rs3.getTimestamp(4,cal)+"\t"+rs3.getInt(5)+"\t"+rs3.getString(6)+"\t"+rs3.getString(7));
                         // The timestamp in column 4 is built using cal's time zone.
                         Date activity_time = rs3.getTimestamp(4, cal);
                         // only activity from the last hour is handled
                         if (current_timestamp.compareTo(activity_time) > 0 )
                         {
                        	 // With the window above, an activity at 14:10 passes both checks and
                        	 // is launched, while one at exactly 13:30 or 14:30 is skipped.
                        	 if(activity_time.compareTo(oneHourBack)>0)
                        	 {
                        	 System.out.println("APRROPRIATE");
                             try
                             {
                                 // The whole command string is split on whitespace, so neither
                                 // LAUNCH's own arguments nor User can contain spaces without
                                 // being split apart.
                                 Process p = new ProcessBuilder((LAUNCH + " " + Integer.toString(rs3.getInt(1)) + " log " + User + " jdoe@example").split("\\s+"))
                                         .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                                 BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                                 String s;
                                 // The child's errors go straight to ours; reading its output to the end
                                 // before waitFor keeps it from blocking on a full output pipe.
                                 while ((s = br.readLine()) != null) {
                                     System.out.print(s);
                                 }
                                 
                                try {
                                        // An interrupt is only logged, and the code then goes
                                        // straight on to read the exit value.
                                        p.waitFor();
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(GalteVel.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                    System.out.println("exit: " + p.exitValue());
                                    p.destroy();
                             } catch (IOException ex) {
                                    Logger.getLogger(GalteVel.class.getName()).log(Level.SEVERE, null, ex);
                             }
                        	 }
                         }


                }
           
                // Closing the statement also closes rs3, per JDBC, before the next bug's query is
                // prepared.
                prest2.close();
            }
            rs2.last();
            
            }
        catch(SQLException ex)
        {
            // Any SQL error, including one from a single bug's activity query, ends the whole
            // scan.
            System.out.println("error here");
            ex.printStackTrace();
        }
        
                


    }

	public static void main(String[] args) throws Exception {

             
                // The pattern matches the text that Date.toString prints, so args[0] to args[5]
                // are the six whitespace-separated tokens of that form.
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
                Date current_timestamp = format.parse(args[0] + " " +args[1] + " " +args[2] + " " +args[3] + " "+ args[4]+ " " +args[5]);
                System.out.println(current_timestamp);
		// args[6] is the user name passed on to each launched command.
		new GalteVel(current_timestamp, args[6]);
        }

}
