/*
 * Lets a user view and edit a weekly on/off schedule for load segments, stored as 48 half-hour
 * buckets per day for seven days. start() runs readData on a background thread, which fetches the
 * segment and computer lists and the schedule from the server; meanwhile paint shows a reading
 * message and the controls stay hidden. The user picks a day from a Choice and a segment by
 * pressing its row in the nested canvas. The two time Choices then rewrite that segment's buckets
 * and its colored bar. Save posts the whole schedule back and reads it again, and the canvas draws
 * segments, their computers and their bars and reports the selected row.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

/**
 * Implements Runnable so start() can run readData on its own thread. Implements MouseListener so
 * it can act on presses in the canvas after the canvas has recorded which row was hit.
 */
public class weekly extends Applet
		implements MouseListener, Runnable {
	
	/**
	 * Index of the day being edited, in the dayofweek Choice order (0 is the first item, Sunday by
	 * default).
	 */
	private int m_selectedday;

	/**
	 * Load segment whose on/off range the time Choices show and edit; it is the first index into
	 * m_schedule.
	 */
	private int m_selectedsegment;

	private CpmCanvas canvas1;
	
	private int m_numLoadSegments;
	private int m_numComputers;
	private String[] m_computerName;
	private int[] m_segmentOfComputer;
	/**
	 * Indexed [segment][day][half-hour bucket], where true means on. readData fills it,
	 * updateSchedule rewrites it and saveData sends it.
	 */
	private boolean[][][] m_schedule;
	/**
	 * Set by readData when any computer reports segment 0. When set, only segment 0 (drawn as the
	 * entire load) is editable; otherwise only segments from 1 upward are.
	 */
	private boolean m_aComputerIsOnChannel0 = false;
	
	public static final int COMPUTER_TYPE = 1;
	public static final int LOAD_SEGMENT_TYPE = 2;

	public static final int TEXT_OFFSET = 150;
	/**
	 * Right edge of the bar area in canvas pixels, computed in init from the applet width; the
	 * canvas scales bars to the span from TEXT_OFFSET to this edge.
	 */
	public int MAX_X;
	
	private int appletW;
	private int appletH;
	
	/**
	 * Which MSG_ value paint draws; MSG_NONE draws no message.
	 */
	private int m_paintMessage;
	
	public static final int MSG_NONE = 0;
	public static final int MSG_READ = 1;
	public static final int MSG_SAVE = 2;
	public static final int MSG_READERR = 3;
	public static final int MSG_SAVEERR = 4;
	

	ScrollPane scrollPane1;
	Choice dayofweek;
	Choice timetoturnON;
	Choice timetoturnOFF;
	Label lON;
	Label lOFF;
	Button bSave;
	
	ResourceBundle rBundle;
	

	/**
	 * Runs on the event thread, so it calls update directly to paint the saving message at once; a
	 * queued repaint would not run until this handler returns. After a successful save it waits a
	 * second and then re-reads all data, which also resets the view to the first day and the
	 * default segment. On either error the controls stay hidden and only the error text shows.
	 */
	void bSave_ActionPerformed(
			ActionEvent event) {
		
		m_paintMessage = MSG_SAVE;		
		showComponents(false);
		update(getGraphics());
		if (saveData())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
				System.err.println(e.toString());
			}
			
			if (readData())
			{
				// hide the message
				m_paintMessage = MSG_NONE;
				repaint();
				
				showComponents(true);
			}
			else
			{
				m_paintMessage = MSG_READERR;
				repaint();		
			}
		} 
		else
		{
			m_paintMessage = MSG_SAVEERR;
			repaint();
		}
	}

	/**
	 * Switching days keeps the selected segment and reloads the time Choices from that day's
	 * buckets. It then rebuilds every segment's bars: editable segments get bars from m_schedule,
	 * and the others are shown disabled with no bars.
	 */
	void dayofweek_ItemStateChanged(
			ItemEvent event) {
		m_selectedday = dayofweek.getSelectedIndex();
		
		timetoturnON.select(gettimetoturnON());

		timetoturnOFF.select(gettimetoturnOFF());
		
		for (int segment = 0; segment < m_numLoadSegments; ++segment)
		{
			// Same segment rule as readData: segment 0 alone when a computer is on it, otherwise
			// every segment except 0.
			if ((m_aComputerIsOnChannel0) && (segment == 0))
			{
				setLoadSegmentInfo(segment, m_selectedday);
					
			}
			else if ((m_aComputerIsOnChannel0) && (segment != 0))
			{
				canvas1.setLSInfo(segment, false, 0, null, null);
			}
			else if ((!m_aComputerIsOnChannel0) && (segment == 0))
			{
				canvas1.setLSInfo(segment, false, 0, null, null);
			}
			else
			{
				setLoadSegmentInfo(segment, m_selectedday);
			}
		}
		
		canvas1.repaint();
	}

	/**
	 * Finds the bucket where the on range ends, which is also the Choice index for that time. If
	 * bucket 0 is off, it first skips the leading off run, then skips the on run and returns the
	 * first off bucket after it. Example: buckets 16 to 35 on gives 36 (18:00). With a range that
	 * wraps past midnight, say 0-9 and 40-47 on, bucket 0 is on, so the result is 10. A day whose
	 * range runs to bucket 47, or that has no on bucket, gives 0.
	 */
	private int gettimetoturnOFF() {
		int bucket = 0;
		
		// skip over the zeros at the beginning 
		if (m_schedule[m_selectedsegment][m_selectedday][0] == false)
		{
			while            ((bucket < 48) &&
                             (m_schedule[m_selectedsegment][m_selectedday][bucket] == false))
            {
            	++bucket;
            }
		}
		
        // skip over the ones in the range
        while ((bucket < 48) &&
               (m_schedule[m_selectedsegment][m_selectedday][bucket]))
        {
        	++bucket;
        }			
        if (bucket == 48)
        {
        	bucket = 0;
        }
        return(bucket);
	}

	/**
	 * Mirror of gettimetoturnOFF for the start time. A leading on run is skipped so that a range
	 * wrapping past midnight reports its later start. Example: 16 to 35 on gives 16 (8:00), and
	 * 0-9 plus 40-47 on gives 40 (20:00). A day that is all on or all off gives 0.
	 */
	private int gettimetoturnON() {
		int bucket = 0;
		
		// skip over the ones at the beginning 
		if (m_schedule[m_selectedsegment][m_selectedday][0])
		{
			while            ((bucket < 48) &&
                             (m_schedule[m_selectedsegment][m_selectedday][bucket]))
            {
            	++bucket;
            }
		}
		
        // skip over the zeros before the range
        while ((bucket < 48) &&
               (m_schedule[m_selectedsegment][m_selectedday][bucket]
                    == false))
        {
        	++bucket;
        }			
        if (bucket == 48)
        {
        	bucket = 0;
        }
        return(bucket);
	}

	/**
	 * Builds only the fixed layout and the listeners. Data arrives later through run(), so init
	 * ends by showing the reading message with the controls hidden.
	 */
	public void init() {
		// If the bundle cannot be loaded, rBundle stays null and each later getString throws.
		// Every lookup below then falls back to its English text in the catch.
		try
		{
			rBundle = ResourceBundle.getBundle("CpmResources");
		}
		catch (Exception e)
		{
			System.err.println("Error: Could not get CpmResources bundle, defaulting to English.");
		}
		
		// With no layout manager, every component is placed by the setBounds calls that follow.
		setLayout(null);
		
		setBackground(Color.lightGray);
		
		appletW = getSize().width;
		appletH = getSize().height;
		
		// Example: a 600-pixel-wide applet gives 588 - 40 = 548.
		MAX_X = (int)(0.98*appletW)-40;

		scrollPane1 = new java.awt.ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		scrollPane1.setBounds((int)(0.01*appletW), 30, (int)(0.98*appletW), 120);
		add(scrollPane1);
		
		dayofweek = new java.awt.Choice();
		String text;
		try { text = rBundle.getString("sunday"); }
		catch (Exception e) { text = "Sunday"; }
		dayofweek.addItem(text);
		try { text = rBundle.getString("monday"); }
		catch (Exception e) { text = "Monday"; }
		dayofweek.addItem(text);
		try { text = rBundle.getString("tuesday"); }
		catch (Exception e) { text = "Tuesday"; }
		dayofweek.addItem(text);
		try { text = rBundle.getString("wednesday"); }
		catch (Exception e) { text = "Wednesday"; }
		dayofweek.addItem(text);
		try { text = rBundle.getString("thursday"); }
		catch (Exception e) { text = "Thursday"; }
		dayofweek.addItem(text);
		try { text = rBundle.getString("friday"); }
		catch (Exception e) { text = "Friday"; }
		dayofweek.addItem(text);
		try { text = rBundle.getString("saturday"); }
		catch (Exception e) { text = "Saturday"; }
		dayofweek.addItem(text);
		add(dayofweek);
		dayofweek.setBounds(150,5,170,15);
		
		try { text = rBundle.getString("turnon"); }
		catch (Exception e) { text = "Turn On: "; }
		lON = new java.awt.Label(text);
		lON.setBounds(50,160,50,20);
		add(lON);
		
		try { text = rBundle.getString("turnoff"); }
		catch (Exception e) { text = "Turn Off: "; }
		lOFF = new java.awt.Label(text);
		lOFF.setBounds(50,190,50,20);
		add(lOFF);

		// Item index equals the half-hour bucket, so index i is i times thirty minutes and index
		// 17 is 8:30. gettimetoturnON and gettimetoturnOFF return bucket numbers that are passed
		// straight to select.
		timetoturnON = new java.awt.Choice();
		timetoturnON.addItem("0:00");
		timetoturnON.addItem("0:30");
		timetoturnON.addItem("1:00");
		timetoturnON.addItem("1:30");
		timetoturnON.addItem("2:00");
		timetoturnON.addItem("2:30");
		timetoturnON.addItem("3:00");
		timetoturnON.addItem("3:30");
		timetoturnON.addItem("4:00");
		timetoturnON.addItem("4:30");
		timetoturnON.addItem("5:00");
		timetoturnON.addItem("5:30");
		timetoturnON.addItem("6:00");
		timetoturnON.addItem("6:30");
		timetoturnON.addItem("7:00");
		timetoturnON.addItem("7:30");
		timetoturnON.addItem("8:00");
		timetoturnON.addItem("8:30");
		timetoturnON.addItem("9:00");
		timetoturnON.addItem("9:30");
		timetoturnON.addItem("10:00");
		timetoturnON.addItem("10:30");
		timetoturnON.addItem("11:00");
		timetoturnON.addItem("11:30");
		timetoturnON.addItem("12:00");
		timetoturnON.addItem("12:30");
		timetoturnON.addItem("13:00");
		timetoturnON.addItem("13:30");
		timetoturnON.addItem("14:00");
		timetoturnON.addItem("14:30");
		timetoturnON.addItem("15:00");
		timetoturnON.addItem("15:30");
		timetoturnON.addItem("16:00");
		timetoturnON.addItem("16:30");
		timetoturnON.addItem("17:00");
		timetoturnON.addItem("17:30");
		timetoturnON.addItem("18:00");
		timetoturnON.addItem("18:30");
		timetoturnON.addItem("19:00");
		timetoturnON.addItem("19:30");
		timetoturnON.addItem("20:00");
		timetoturnON.addItem("20:30");
		timetoturnON.addItem("21:00");
		timetoturnON.addItem("21:30");
		timetoturnON.addItem("22:00");
		timetoturnON.addItem("22:30");
		timetoturnON.addItem("23:00");
		timetoturnON.addItem("23:30");
		add(timetoturnON);
		timetoturnON.setBounds(115,160,100,20);
		
		// Same 48 items as timetoturnON, so both Choices share the bucket-to-index mapping.
		timetoturnOFF = new java.awt.Choice();
		timetoturnOFF.addItem("0:00");
		timetoturnOFF.addItem("0:30");
		timetoturnOFF.addItem("1:00");
		timetoturnOFF.addItem("1:30");
		timetoturnOFF.addItem("2:00");
		timetoturnOFF.addItem("2:30");
		timetoturnOFF.addItem("3:00");
		timetoturnOFF.addItem("3:30");
		timetoturnOFF.addItem("4:00");
		timetoturnOFF.addItem("4:30");
		timetoturnOFF.addItem("5:00");
		timetoturnOFF.addItem("5:30");
		timetoturnOFF.addItem("6:00");
		timetoturnOFF.addItem("6:30");
		timetoturnOFF.addItem("7:00");
		timetoturnOFF.addItem("7:30");
		timetoturnOFF.addItem("8:00");
		timetoturnOFF.addItem("8:30");
		timetoturnOFF.addItem("9:00");
		timetoturnOFF.addItem("9:30");
		timetoturnOFF.addItem("10:00");
		timetoturnOFF.addItem("10:30");
		timetoturnOFF.addItem("11:00");
		timetoturnOFF.addItem("11:30");
		timetoturnOFF.addItem("12:00");
		timetoturnOFF.addItem("12:30");
		timetoturnOFF.addItem("13:00");
		timetoturnOFF.addItem("13:30");
		timetoturnOFF.addItem("14:00");
		timetoturnOFF.addItem("14:30");
		timetoturnOFF.addItem("15:00");
		timetoturnOFF.addItem("15:30");
		timetoturnOFF.addItem("16:00");
		timetoturnOFF.addItem("16:30");
		timetoturnOFF.addItem("17:00");
		timetoturnOFF.addItem("17:30");
		timetoturnOFF.addItem("18:00");
		timetoturnOFF.addItem("18:30");
		timetoturnOFF.addItem("19:00");
		timetoturnOFF.addItem("19:30");
		timetoturnOFF.addItem("20:00");
		timetoturnOFF.addItem("20:30");
		timetoturnOFF.addItem("21:00");
		timetoturnOFF.addItem("21:30");
		timetoturnOFF.addItem("22:00");
		timetoturnOFF.addItem("22:30");
		timetoturnOFF.addItem("23:00");
		timetoturnOFF.addItem("23:30");
		add(timetoturnOFF);
		timetoturnOFF.setBounds(115,190,100,20);
		
		bSave = new java.awt.Button();
		try {text = rBundle.getString("save");}
		catch (Exception e) { text="Save"; }
		bSave.setLabel(text);
		
		bSave.setBounds((int)(0.5*appletW)-32, (int)(0.85*appletH),64,25);
		bSave.setBackground(Color.lightGray);
		add(bSave);
		
		// The canvas sits inside the 120-pixel-high scroll pane and can grow taller than that view
		// when there are many rows (see setCanvasSize).
		canvas1 = new CpmCanvas(this);
		canvas1.setBounds(0,0, MAX_X+20, 500);
		canvas1.setBackground(Color.gray);
		scrollPane1.add(canvas1);
		// The canvas registered its own mouse listener in its constructor, before this one is
		// added. That listener records the hit row, which mousePressed here reads.
		canvas1.addMouseListener(this);
		
		// add listeners to the controls
		SymItem lSymItem = new SymItem();
		// One SymItem serves all three Choices and dispatches on the event source.
		timetoturnON.addItemListener(lSymItem);
		timetoturnOFF.addItemListener(lSymItem);
		
		SymAction lSymAction = new SymAction();
		bSave.addActionListener(lSymAction);
		
		dayofweek.addItemListener(lSymItem);
		
		m_paintMessage = MSG_READ;
		showComponents(false);
	}

	public void mouseClicked(java.awt.event.MouseEvent event) {
		
	}

	public void mouseDragged(java.awt.event.MouseEvent event) {
	}

	public void mouseEntered(java.awt.event.MouseEvent event) {
	}

	public void mouseExited(java.awt.event.MouseEvent event) {
	}

	public void mouseMoved(java.awt.event.MouseEvent event) {
	}

	/**
	 * Accepts the canvas's selected row only if it is a load segment that the segment-0 rule
	 * allows to be edited, then reloads the time Choices for it. Example: with a computer on
	 * segment 0, pressing segment 2 leaves m_selectedsegment unchanged.
	 */
	public void mousePressed(java.awt.event.MouseEvent event) {
		int type = canvas1.getSelectedType();
		if (type == weekly.LOAD_SEGMENT_TYPE)
		{
			int segment = canvas1.getSelectedTypeIndex();
			if ( ((segment == 0) && (m_aComputerIsOnChannel0)) ||
				 ((segment != 0) && (!m_aComputerIsOnChannel0)) )
			{
				m_selectedsegment = segment;
		
				timetoturnON.select(gettimetoturnON());
				timetoturnOFF.select(gettimetoturnOFF());
			}
		}
	}

	public void mouseReleased(java.awt.event.MouseEvent event) {
	}
	
	/**
	 * Paints the applet area only; the canvas paints itself. Does nothing until init has built
	 * the canvas. Each call resizes the canvas to fit its rows using this Graphics' font metrics,
	 * then validates so the scroll pane picks up the new size.
	 */
	public void paint(java.awt.Graphics g) {
		String text = "";
		boolean dopaint = false;
		
		if (canvas1 == null) return;
		canvas1.setCanvasSize(g);
		scrollPane1.getParent().validate();
		
		g.drawRect(0, 0,appletW-1, appletH-1);
		// MSG_NONE draws nothing. Every other state draws one bold line of localized text at (50,
		// 100).
		switch(m_paintMessage)
		{
			case MSG_NONE: // none
				dopaint = false;
				break;
			case MSG_READ: // reading
				try { text = rBundle.getString("readmsg"); }
				catch (Exception e) { text = "Reading Information, please wait..."; }
				dopaint = true;
				break;
			case MSG_SAVE: // saving
				dopaint = true;
				try { text = rBundle.getString("savemsg"); }
				catch (Exception e) { text = "Saving Information, please wait..."; }
				break;
			case MSG_READERR: // read error
				dopaint = true;
				try { text = rBundle.getString("readerr"); }
				catch (Exception e) { text = "Error: Could not read data."; }
				break;
			case MSG_SAVEERR: // save error
				dopaint = true;
				try { text = rBundle.getString("saveerr"); }
				catch (Exception e) { text = "Error: Could not save data."; }
				break;
		}
		if (dopaint)
		{
			Font oldFont = g.getFont();
			Font newFont = new Font(oldFont.getName(), Font.BOLD, 14);
			g.setFont(newFont);
			g.drawString(text, 50, 100);
			g.setFont(oldFont);
		}
		
	}
	
	/**
	 * Loads all state through three requests relative to the document base, then resets the view.
	 * Any exception in the two reads returns false before the canvas is touched. LSINFO.CPM holds
	 * the segment count, the computer count, then a name line and a segment line for each
	 * computer. WEEKINFO.CPM holds one line per bucket in segment, day, bucket order.
	 */
	public boolean readData()
	{
		boolean ret = false;
		
		try
		{
			int i;
			
			URL recv_url = new URL(getDocumentBase(), "/CPMAGENT/LSINFO.CPM");
			URLConnection  connection = recv_url.openConnection();
			
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			
			BufferedReader read_data = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			connection.connect();
			
			// A missing or non-numeric line throws here and lands in the catch, which returns
			// false.
			m_numLoadSegments = Integer.parseInt(read_data.readLine());
			m_numComputers = Integer.parseInt(read_data.readLine());
			
			m_computerName = new String[m_numComputers];
			m_segmentOfComputer = new int[m_numComputers];
			for (i = 0; i < m_numComputers; ++i)
			{
				m_computerName[i] = read_data.readLine();
				m_segmentOfComputer[i] = Integer.parseInt(read_data.readLine());
				if (m_segmentOfComputer[i] == 0)
				{
					m_aComputerIsOnChannel0 = true;
				}
			}
			
			read_data.close();
			
			// here is where we read in the schedule
			URL recv_url2 = new URL(getDocumentBase(), "/CPMAGENT/WEEKINFO.CPM");
			URLConnection  connection2 = recv_url2.openConnection();
			
			connection2.setDoOutput(true);
			connection2.setDoInput(true);
			connection2.setUseCaches(false);
			
			BufferedReader read_data2 = new BufferedReader(new InputStreamReader(connection2.getInputStream()));
			connection2.connect();
			
			
			// Example: 3 segments need 3 * 7 * 48 = 1008 lines. If the file is short, readLine
			// returns null and the trim call throws, so the read fails.
			m_schedule = new boolean[m_numLoadSegments][7][48];
			for (int segment = 0; segment < m_numLoadSegments; ++segment)
			{
				for (int day = 0; day < 7; ++day)
				{
					for (int bucket = 0; bucket < 48; ++bucket)
					{
						// Only a trimmed "1" counts as on; any other text is off.
						m_schedule[segment][day][bucket] = (read_data2.readLine().trim().equals("1"));
					}
				}
			}
			
			read_data2.close();
			
			ret = true;
		}
		catch(Exception e)
		{
			System.err.println(e.toString());
			return(false);
		}
		
		// Posts a single space to CONFIGURATION.CPM. If the server refuses it, the read still counts
		// as successful, but Save and both time Choices are disabled, so the schedule can be viewed
		// but not changed.
		try
		{
			URL send_url = new URL(getDocumentBase(), "/CPMAGENT/CONFIGURATION.CPM");
			
			URLConnection  connection = send_url.openConnection();
			connection.setRequestProperty("content-type","application/x-www-form-urlencoded");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			
			DataOutputStream send_data = new DataOutputStream(connection.getOutputStream());
			
			send_data.writeBytes(" ");
			connection.connect();
			send_data.flush();
			send_data.close();
			connection.getInputStream().close();
		}
		catch(Exception e)
		{
			bSave.setEnabled(false);
			timetoturnON.setEnabled(false);
			timetoturnOFF.setEnabled(false);
		}
		
		
		String text;
		try { text = rBundle.getString("hours"); }
		catch (Exception e) { text = "Hours"; }
		// The bar spans 48 buckets and the scale has 7 ticks with the last one labelled 24, so the
		// ticks read 0, 4, 8 and so on up to 24 hours.
		canvas1.setScale(text, 48, 7, 24);
		// Must come before the setComputerInfo and setLSInfo calls below, because it allocates the
		// arrays they write into.
		canvas1.setNumRows(m_numComputers, m_numLoadSegments);

		m_selectedday = 0;
		dayofweek.select(0);
				
		// The starting segment follows the segment-0 rule: 0 if a computer is on it, otherwise 1.
		if (m_aComputerIsOnChannel0)
		{
			m_selectedsegment = 0;
		}
		else
		{
			m_selectedsegment = 1;
		}
		timetoturnON.select(gettimetoturnON());
		
		timetoturnOFF.select(gettimetoturnOFF());
			
		for (int computer = 0; computer < m_numComputers; ++computer)
		{	
			// Computer rows are always drawn disabled with no bars; only load segments show a
			// schedule.
			canvas1.setComputerInfo(computer,
									m_segmentOfComputer[computer],
									m_computerName[computer],
									false,
									0,
									null,
									null);
		}
		
		// Same rule as the day-change handler: only editable segments get bars.
		for (int segment = 0; segment < m_numLoadSegments; ++segment)
		{
			if ((m_aComputerIsOnChannel0) && (segment == 0))
			{
				setLoadSegmentInfo(segment, m_selectedday);
					
			}
			else if ((m_aComputerIsOnChannel0) && (segment != 0))
			{
				canvas1.setLSInfo(segment, false, 0, null, null);
			}
			else if ((!m_aComputerIsOnChannel0) && (segment == 0))
			{
				canvas1.setLSInfo(segment, false, 0, null, null);
			}
			else
			{
				setLoadSegmentInfo(segment, m_selectedday);
			}
		}
			
		return(ret);
	}
	
	/**
	 * Body of the poll thread started by start(). The controls are shown only after a successful
	 * read; on failure they stay hidden behind the read error message.
	 */
	public void run()
	{
		if (readData())
		{
			m_paintMessage = MSG_NONE;
			repaint();
			
			showComponents(true);
		}
		else
		{
			m_paintMessage = MSG_READERR;
			repaint();		
		}
	}
	
	/**
	 * Writes m_schedule in the line order readData parses: "1" or "0" per bucket, segment by
	 * segment, then day by day, then bucket by bucket. The text is posted to WEEKINFO.CPM. Returns
	 * true once the server has accepted the post. Any exception
	 * prints a localized message and returns false.
	 */
	public boolean saveData()
	{
		boolean ret = false;
		
		String sData = "";
		
		
		for (int segment = 0; segment < m_numLoadSegments; ++segment)
		{
			for (int day = 0; day < 7; ++day)
			{
				for (int bucket = 0; bucket < 48; ++bucket)
				{
					if (m_schedule[segment][day][bucket])
					{
						sData += "1\n";
					}
					else
					{
						sData += "0\n";
					}					
				}
			}
		}
		
		try
		{
			URL send_url = new URL(getDocumentBase(), "/CPMAGENT/WEEKINFO.CPM");
			
			
			URLConnection  connection = send_url.openConnection();
			connection.setRequestProperty("content-type","application/x-www-form-urlencoded");
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			
			DataOutputStream send_data = new DataOutputStream(connection.getOutputStream());
			
			send_data.writeBytes(sData);
			connection.connect();
			send_data.flush();
			send_data.close();
			connection.getInputStream().close();
			
			ret = true;

		
		} catch(Exception e) {
			String text;
			try { text = rBundle.getString("jcsaveerrmsg"); }
			catch (Exception e1) { text = "An error occured while saving the data \n"; }
			System.err.println(text);
			System.err.println(e.toString());
			return(false);
		}
		
		return(ret);
	}

	/**
	 * Run-length encodes one segment's day into bars for the canvas: each run of equal buckets
	 * becomes a width in buckets, green for on and red for off. The arrays hold three runs, which
	 * is the most that a range written by updateSchedule produces (off-on-off or on-off-on).
	 * Example: buckets 16 to 35 on give widths 16, 20 and 12 in red, green and red, and bar+1 = 3
	 * is passed as the count.
	 */
	public void setLoadSegmentInfo(int segment, int day)
	{
		int[] width = new int[3];
		Color[] color = new Color[3];
		
		int bucket = 0;
		int bar = 0;
		int count = 0;
		
		boolean lastbucket = m_schedule[segment][day][bucket];
		if (lastbucket)
		{
			color[0] = Color.green;
		}
		else
		{
			color[0] = Color.red;
		}
		
		while (bucket < 48)
		{
			// On a change, the finished run's length is stored and a new run starts. count is
			// reset to 0, and the increment below makes it 1 for the current bucket.
			if (lastbucket != m_schedule[segment][day][bucket])
			{
				width[bar] = count;
				bar++;
				
				lastbucket = m_schedule[segment][day][bucket];
				if (lastbucket)
				{
					color[bar] = Color.green;
				}
				else
				{
					color[bar] = Color.red;
				}
				count = 0;
			}
			bucket++;
			count++;
		}
		// The last run is never closed inside the loop, so its width is stored here.
		width[bar] = count;
		canvas1.setLSInfo(segment, true, bar+1, width, color);
		
	}
	
	/**
	 * Hides or shows every control together, clearing the applet area while a read or save message
	 * is drawn.
	 */
	public void showComponents(boolean isTrue) {
		bSave.setVisible(isTrue);
		dayofweek.setVisible(isTrue);
		scrollPane1.setVisible(isTrue);
		lON.setVisible(isTrue);
		lOFF.setVisible(isTrue);
		timetoturnON.setVisible(isTrue);
		timetoturnOFF.setVisible(isTrue);
	}

	/**
	 * Background reader thread. It is null before the first start and after stop(), which are the
	 * only times start() launches a new read.
	 */
	private Thread poll;
	
	public void start()
	{
		if (poll == null)
		{	
			poll = new java.lang.Thread(this);
			poll.start();
		}
	}
	
	public void stop()
	{
		if(poll != null)
		{
			// Clearing the reference lets the next start() create a fresh thread and read the data
			// again.
			poll.stop();
			poll = null;
		}
	}

	void timetoturnOFF_ItemStateChanged(
			ItemEvent event) {
		updateSchedule();
	}

	void timetoturnON_ItemStateChanged(
			ItemEvent event) {
		updateSchedule();
	}

	/**
	 * Rewrites the selected segment and day from the two Choices. When on comes before off,
	 * buckets [on, off) are on and the rest are off. Otherwise the range wraps past midnight: [0,
	 * off) and [on, 48) are on and [off, on) is off. Example: on 44 (22:00) and off 12 (6:00) turn
	 * on buckets 0-11 and 44-47. Equal indexes take the wrapping branch and turn the whole day on.
	 */
	void updateSchedule() {
		int onTime = timetoturnON.getSelectedIndex();
		int offTime = timetoturnOFF.getSelectedIndex();
		
		if (onTime < offTime)
		{
			for (int bucket = 0; bucket < onTime; ++bucket)
			{
				m_schedule[m_selectedsegment][m_selectedday][bucket] = false;
			}
			for (int bucket = onTime; bucket < offTime; ++bucket)
			{
				m_schedule[m_selectedsegment][m_selectedday][bucket] = true;
			}
			for (int bucket = offTime; bucket < 48; ++bucket)
			{
				m_schedule[m_selectedsegment][m_selectedday][bucket] = false;
			}
		}
		else
		{
			for (int bucket = 0; bucket < offTime; ++bucket)
			{
				m_schedule[m_selectedsegment][m_selectedday][bucket] = true;
			}
			for (int bucket = offTime; bucket < onTime; ++bucket)
			{
				m_schedule[m_selectedsegment][m_selectedday][bucket] = false;
			}
			for (int bucket = onTime; bucket < 48; ++bucket)
			{
				m_schedule[m_selectedsegment][m_selectedday][bucket] = true;
			}
		}
		
		setLoadSegmentInfo(m_selectedsegment, m_selectedday);
        canvas1.repaint();		
	}

	/**
	 * Routes item events from the three Choices to their handlers by comparing the source with
	 * each field.
	 */
	class SymItem implements java.awt.event.ItemListener {
		public void itemStateChanged(java.awt.event.ItemEvent event) {
			Object object = event.getSource();
			if (object == timetoturnON)
				timetoturnON_ItemStateChanged(event);
			else if (object == timetoturnOFF)
				timetoturnOFF_ItemStateChanged(event);
			else if (object == dayofweek)
				dayofweek_ItemStateChanged(event);
		}
	}

	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event) {
			Object object = event.getSource();
			if (object == bSave)
				bSave_ActionPerformed(event);
		}
	}
	
	/**
	 * Draws the tree of load segments and their computers, with a time bar on each row, and keeps
	 * track of the selected row. The owner fills it through setScale, setNumRows, setLSInfo and
	 * setComputerInfo. paint also builds the row-to-item maps that mouse selection reads, so
	 * selection works only after the canvas has been painted.
	 */
	static class CpmCanvas extends Canvas
		implements MouseListener
	{
		public CpmCanvas(weekly owner)
		{
			this.owner = owner;
			// -1 means no row is selected; paint picks a default on its first pass.
			selectedRow = -1;
			// load the images
			
			m_icomputer = owner.getImage(
						owner.getDocumentBase(),
						"images/computer.gif");
			m_iloadSegment = owner.getImage(
						owner.getDocumentBase(),
						"images/segment.gif");
			addMouseListener(this);
		}
				
		/**
		 * Scales each run's bucket width to pixels across the span from TEXT_OFFSET to MAX_X.
		 * Example: MAX_X 548 leaves 398 pixels for 48 buckets, so a 16-bucket run is 16 * 398 / 48
		 * = 132 pixels after integer division. A null width array draws only the row's bottom
		 * line.
		 */
		public void drawBar(Graphics g, int[] width, Color[] color, int y)
		{
			int i = 0;
			int k = 0;
			int x = 0;
			
			while ((width != null) && (i < width.length))
			{
				k = width[i] * (owner.MAX_X-weekly.TEXT_OFFSET) /
                                         scaleMax;
				Color oldColor = g.getColor();
				g.setColor(color[i]);
				// Rectangles are inset by one pixel within the row, which spans from y - rowHeight
				// to y.
				g.fill3DRect(weekly.TEXT_OFFSET + x + 1, y-rowHeight + 1, k-1, rowHeight-2, true);
				g.setColor(oldColor);
				
				x += k;
				i++;
			}
			g.drawLine (0,y,owner.MAX_X,y);
		}
		
		/**
		 * Text starts just right of the row's icon. Disabled rows are drawn dark gray even when
		 * selected. A selected, enabled row gets a black band up to TEXT_OFFSET with white text on
		 * it.
		 */
		public void drawText(Graphics g, String text, boolean enabled, boolean selected, int offset, int y)
		{
			Color oldColor = g.getColor();
			if (!enabled)
			{
				g.setColor(Color.darkGray);
			}
			else if (selected)
			{
				g.setColor(Color.black);
				g.fillRect(3+offset+m_imageWidth, y-rowHeight, weekly.TEXT_OFFSET-(3+offset+m_imageWidth), rowHeight);
				g.setColor(Color.white);
			}
				
			g.drawString(text, 3+offset+m_imageWidth, y-1);
			g.setColor(oldColor);
		}
		
		/**
		 * Returns COMPUTER_TYPE or LOAD_SEGMENT_TYPE for the selected row, or -1 when no row is
		 * selected.
		 */
		public int getSelectedType()
		{
			if (selectedRow != -1)
			{
				return(m_rowType[selectedRow]);
			}
			
			return(-1);
		}
		
		/**
		 * Returns the index into the segment or computer arrays for the selected row, or -1.
		 */
		public int getSelectedTypeIndex()
		{
			if (selectedRow != -1)
			{
				return(m_rowTypeIndex[selectedRow]);
			}
			
			return(-1);
		}

		public void mouseClicked(java.awt.event.MouseEvent event) {
		}
	
		public void mouseDragged(java.awt.event.MouseEvent event) {
		}
	
		public void mouseEntered(java.awt.event.MouseEvent event) {
		}
	
		public void mouseExited(java.awt.event.MouseEvent event) {
		}
	
		public void mouseMoved(java.awt.event.MouseEvent event) {
		}
	
		/**
		 * Maps the press height to a row: rows start at yScale and are rowHeight tall. Example:
		 * rowHeight 15 gives yScale 22, so y = 50 falls in row (50 - 22) / 15 = 1. Only
		 * load-segment rows become selected. Presses anywhere else keep the old selection but
		 * still repaint.
		 */
		public void mousePressed(java.awt.event.MouseEvent event) {
			int row;
			
			int y = event.getY();
			
			if (( y >= yScale ) && (y < yScale + m_numRows*rowHeight))
			{
				row = (y - yScale) / rowHeight;
			}
			else
			{
				row = -1;
			}
			
			if ((row != -1) &&
			    (m_rowType[row] == weekly.LOAD_SEGMENT_TYPE))
			{
				selectedRow = row;
			}
			repaint();
		}
	
		public void mouseReleased(java.awt.event.MouseEvent event) {
		}
		
		/**
		 * Lays out rows from the top: a scale header, then each segment followed by the computers
		 * assigned to it. Segment 0 sits at the root position, other segments are indented one
		 * icon width and computers one more. While drawing, it fills m_rowType and m_rowTypeIndex,
		 * which mousePressed and the getters read. Draws nothing until the owner has set the scale.
		 */
		public void paint(java.awt.Graphics g) {
			int y = rowHeight + (rowHeight/2);
			int row = 0;
			short computer;
			int offset;
			int yTopLoadSegment = 0;
			int yBottomLoadSegment = 0;
			
			if (scaleText == null) return;
			// getWidth returns -1 until the image has loaded. drawImage with this canvas as
			// observer repaints once the image arrives, and the width is read again then.
			m_imageWidth = m_icomputer.getWidth(null);
			
			// The header is one and a half rows tall; the first row begins here.
			yScale = y;
			
			g.drawRect(0, 0, owner.MAX_X+20, y);
			g.drawString(scaleText, 5, rowHeight);
			
			// Example: MAX_X 548 with 7 ticks spaces the ticks (548 - 150) / 6 = 66 pixels apart,
			// and their labels step by 24 / 6 = 4.
			int tDecInc = (owner.MAX_X-weekly.TEXT_OFFSET) / (numTicks-1);
			
			int tVal = 0;
			
			int tInc = finalTick / (numTicks-1);
			int x = weekly.TEXT_OFFSET;

                                        
			for (int i = 0; i < numTicks; ++i)
			{				
				g.drawString(Integer.toString(tVal), (x-2), rowHeight);
				g.drawLine(x, rowHeight + 1, x, y);
				x += tDecInc;
				tVal += tInc;

			}
			y += rowHeight;
			
			for (int segment = 0; segment < m_numLoadSegments; ++segment)
			{
				if (segment == 0)
				{
					offset = 5;
					yTopLoadSegment = y-(rowHeight/2);
				}
				else
				{
					offset = 5 + m_imageWidth;
				}
				g.drawLine(5+(m_imageWidth/2), y-(rowHeight/2), offset+5+(m_imageWidth/2),y-(rowHeight/2));
				g.drawImage(m_iloadSegment, offset, y-rowHeight+1,this);
				yBottomLoadSegment = y-(rowHeight/2);
				
				String text;
				if (segment == 0)
				{
					try { text = owner.rBundle.getString("entireload");}
					catch (Exception e) { text="Entire Load"; }
				}
				else
				{	
					try { text = owner.rBundle.getString("loadsegment"); }
					catch (Exception e) { text = "Load Segment "; }
					text = text + Integer.toString(segment);
				}
				
				// On the first paint with nothing selected, the entire-load row is chosen when
				// a computer sits on segment 0; otherwise the first numbered segment's row is
				// chosen. Once a row is set, only that row is highlighted.
				boolean selected = false;
				
				// default the selected row to a load segment if we are starting
				// out
				if ((selectedRow == -1) && (owner.m_aComputerIsOnChannel0) && (segment == 0))
				{
					selectedRow = 0;
					selected = true;
				} 
				else if ((selectedRow == -1) && (segment != 0))
				{
					selectedRow = row;
					selected = true;
				}
				else if (row == selectedRow)
				{
					selected = true;
				}
				drawText(g, text, m_LSenabled[segment], selected,
				         offset, y);
				drawBar(g, m_LSwidth[segment], m_LScolor[segment] ,y);
				// The row maps are written as the rows are drawn, so they always match the current
				// layout.
				m_rowType[row] = weekly.LOAD_SEGMENT_TYPE;
				m_rowTypeIndex[row] = segment;				
				y += rowHeight;
				row++;
				
				for (computer = 0; computer < m_numComputers; ++computer)
				{
					if (m_computerSegment[computer] == segment)
					{
						if (segment == 0)
						{
							offset = 5 + m_imageWidth;
						}
						else
						{
							offset = 5 + (2*m_imageWidth);
						}
						// These two lines form an L-shaped connector from the segment above to the
						// computer icon.
						g.drawLine(offset - (m_imageWidth/2),y- rowHeight,offset - (m_imageWidth/2),y-(rowHeight/2));
						g.drawLine(offset - (m_imageWidth/2),y-(rowHeight/2),offset,y-(rowHeight/2));
						g.drawImage(m_icomputer, offset, y-rowHeight+1,this);
						drawText(g,
						         m_computerName[computer],
						         m_computerEnabled[computer],
						         (row == selectedRow),
						         offset,
						         y);
						drawBar(g, m_computerWidth[computer], m_computerColor[computer] ,y);
						
						m_rowType[row] = weekly.COMPUTER_TYPE;
						m_rowTypeIndex[row] = computer;
						y += rowHeight;
						row++;
					}
				}
				
			}
			// The final vertical lines are the divider between names and bars, and the trunk that
			// joins the first and last segment icons.
			g.drawLine(weekly.TEXT_OFFSET, rowHeight, weekly.TEXT_OFFSET, y-rowHeight);
			g.drawLine(5+(m_imageWidth/2), yTopLoadSegment, 5+(m_imageWidth/2), yBottomLoadSegment);
		}
		
		/**
		 * rowHeight comes from the given Graphics' font metrics and drives all drawing and hit
		 * testing. The height covers the rows plus two rows of margin and is never below 100.
		 * Example: 15-pixel rows and 5 rows give 105; 3 rows give 75, which is raised to 100.
		 */
		public void setCanvasSize(Graphics g)
		{
			rowHeight = g.getFontMetrics().getHeight();
			if ((rowHeight*(m_numRows+2)) > 100)
			{	
				setSize((int)(0.98*owner.appletW), rowHeight*(m_numRows+2));
			}
			else
			{	
				setSize((int)(0.98*owner.appletW), 100);
			}
		}

		/**
		 * Copies the first numbars entries of width and color into new arrays; with numbars 0,
		 * null arrays are allowed. Calls with a negative index or count are ignored.
		 */
		public void setComputerInfo(int computer, int segment, String name, boolean enabled, int numbars, int width[], Color color[])
		{
			if ((computer >= 0) && (numbars >= 0))
			{
				m_computerSegment[computer] = segment;
				m_computerName[computer] = name;
				m_computerEnabled[computer] = enabled;
				m_computerWidth[computer] = new int[numbars];
				m_computerColor[computer] = new Color[numbars];
				
				for (int bar = 0; bar < numbars; ++bar)
				{
					m_computerWidth[computer][bar] = width[bar];
					m_computerColor[computer][bar] = color[bar];
				}
			}
		}

		/**
		 * Works like setComputerInfo for a load-segment row. The owner passes 0 bars and null
		 * arrays to show a segment disabled and empty.
		 */
		public void setLSInfo(int segment, boolean enabled, int numbars, int width[], Color color[])
		{
			if ((segment >= 0) && (numbars >= 0))
			{
				m_LSenabled[segment] = enabled;
				m_LSwidth[segment] = new int[numbars];
				m_LScolor[segment] = new Color[numbars];
			
				for (int bar = 0; bar < numbars; ++bar)
				{
					m_LSwidth[segment][bar] = width[bar];
					m_LScolor[segment][bar] = color[bar];
				}
			}
		}
		
		/**
		 * Allocates every per-row and per-item array and drops any earlier info and selection, so
		 * it must run before the set*Info calls and before paint.
		 */
		public void setNumRows(int numComputers, int numLoadSegments)
		{
			selectedRow = -1;
			m_numComputers = numComputers;
			m_numLoadSegments = numLoadSegments;
			m_numRows = m_numComputers+m_numLoadSegments;
			m_rowType = new int[m_numRows];
			m_rowTypeIndex = new int[m_numRows];
			m_computerName = new String[numComputers];
			m_computerSegment = new int[numComputers];
			m_computerColor = new Color[numComputers][];
			m_computerWidth = new int[numComputers][];
			m_computerEnabled = new boolean[numComputers];
			m_LScolor = new Color[m_numLoadSegments][];
			m_LSwidth = new int[m_numLoadSegments][];
			m_LSenabled = new boolean[m_numLoadSegments];
		}
		
		/**
		 * size is the number of buckets a full bar represents, numticks is the tick count
		 * including both ends, and finaltick is the label of the last tick.
		 */
		public void setScale(String text, int size, int numticks, int finaltick)
		{
			scaleText = text;
			scaleMax = size;
			numTicks = numticks;
			finalTick = finaltick;
		}

		private weekly owner;
		
		private int m_numRows;
		private int m_numComputers;
		private int m_numLoadSegments;
		
		private String scaleText;
		private int scaleMax;
		
		private int rowHeight;
		private int finalTick;
		private int numTicks;
		/**
		 * Top of the first row, set in paint and used by mousePressed.
		 */
		private int yScale;
		
		private Image m_icomputer;
		private Image m_iloadSegment;
		
		private int m_imageWidth;
		
		private int selectedRow;
		
		/**
		 * For each drawn row, its type and the index of the segment or computer it shows.
		 */
		private int[] m_rowType;
		private int[] m_rowTypeIndex;
		
		
		private boolean[] m_LSenabled;
		private int m_LSwidth[][];
		private Color m_LScolor[][];
		
		private boolean[] m_computerEnabled;
		private int m_computerWidth[][];
		private int[] m_computerSegment;
		private Color	m_computerColor[][];
		private String[] m_computerName;
		
	}
	
}
