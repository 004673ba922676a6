import java.awt.Event;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

// This class implements the mouse and keyboard input combining the handling of said kinds

public class EventState extends Event
{
	private Vector mouseQueue = new Vector(); 
	private Vector keyQueue = new Vector();
	private int pressX, pressY;
    
	public EventState() {
		super(null,0,null);
		// A clickCount of 1 is the plain state: isMultiClick is false and the button bits read
		// 1<<30.
		clickCount = 1;
	}

    
	// Queues the mouse event
	public void queueMouseEvent(MouseEvent evt) {
		mouseQueue.addElement(evt);
	}

    
	// Queues the keyboard event
	public void queueKeyEvent(KeyEvent evt) {
		keyQueue.addElement(evt);
	}

    
	// Processes the events in the queues
	public void processEvents() {
		// reset the id
		id = -1;
		// Deltas measure from the position before this update unless a press below moves the
		// anchor.
		pressX = x;
		pressY = y;
		processMouseEvents();
		processKeyEvents();
	}


	private void processMouseEvents() {
		MouseEvent me;
		while (!mouseQueue.isEmpty()) {
			me = (MouseEvent)mouseQueue.firstElement();
			mouseQueue.removeElementAt(0);
			// only presses, releases and the last queued event are used
			if (me.getID()==MouseEvent.MOUSE_PRESSED||me.getID()==MouseEvent.MOUSE_RELEASED||mouseQueue.isEmpty()) {
				x = me.getX();
				y = me.getY();
				id = me.getID();
				// On Mac, keyboard modifiers stand in for buttons: shift gives 3, control or meta
				// 2, button 1 gives 0, otherwise 1.
				if( (System.getProperty("os.name").toLowerCase()).indexOf("mac")!=-1 ) {
					if ((me.getModifiers()&MouseEvent.SHIFT_MASK)>0)
						clickCount=3;
					else if ((me.getModifiers()&((MouseEvent.CTRL_MASK|MouseEvent.META_MASK)))>0)
						clickCount=2;
					else if ((me.getModifiers()&MouseEvent.BUTTON1_MASK)>0)
						clickCount=0;
					else
						clickCount=1;
				}
				else {
					// Buttons 1 and 3 together give 3, button 1 alone 0, button 3 alone 2, none 1.
					if ((me.getModifiers()&(MouseEvent.BUTTON1_MASK|MouseEvent.BUTTON3_MASK))==(MouseEvent.BUTTON1_MASK|MouseEvent.BUTTON3_MASK))
						clickCount=3;
					else if ((me.getModifiers()&MouseEvent.BUTTON1_MASK)>0)
						clickCount=0;
					else if ((me.getModifiers()&MouseEvent.BUTTON3_MASK)>0)
						clickCount=2;
					else
						clickCount=1;
				}
				// correct the pressX and pressY values
				if (me.getID() ==MouseEvent.MOUSE_PRESSED) {
					pressX = x;
					pressY = y;
				}
				if (me.getID() ==MouseEvent.MOUSE_RELEASED) {
					clickCount = 1;
				}
				// Only one mouse event is applied per call; the rest stay queued for the next
				// processEvents.
				break;
			}
		}
	}
    

	private void processKeyEvents() {
		KeyEvent ke;
		boolean repeat;
		boolean end = false;
		// drop the events before the last release, keeping the first one
		for (int i=keyQueue.size(); --i>0; )
			if (end) keyQueue.removeElementAt(i);
			else if ((((KeyEvent)keyQueue.elementAt(i))).getID() == KeyEvent.KEY_RELEASED) {
				// The release itself and everything after it are kept.
				end = true;
			}
		while (!keyQueue.isEmpty()) {
			ke = (KeyEvent)keyQueue.firstElement();
			keyQueue.removeElementAt(0);
			// Typed events, undefined key codes and, on Mac, bare modifier keys change no state.
			if (ke.getKeyCode() == KeyEvent.VK_UNDEFINED
				|| ke.getID() == KeyEvent.KEY_TYPED
				// if mac, ignore modifiers 
				|| ( (System.getProperty("os.name").toLowerCase()).indexOf("mac")!=-1
				     && (ke.getKeyCode() == KeyEvent.VK_CONTROL
					 || ke.getKeyCode() == KeyEvent.VK_SHIFT || ke.getKeyCode() == KeyEvent.VK_META)))
				continue;
			// A press of a key other than the held one is applied, and then processing stops so
			// later events wait for the next call.
			repeat = ke.getID()==KeyEvent.KEY_PRESSED && ke.getKeyCode()!=key;
			key = ke.getKeyCode();
			modifiers = ke.getModifiers();
			if (ke.getID()==KeyEvent.KEY_RELEASED)
				key = 0;
			if (repeat)
				break;
		}
	}
    
    
	// Returns true if the current mouse event is a multi-click
	public boolean isMultiClick() {
		return clickCount!=1;
	}

    
	// Returns true if the current mouse event is a press
	public boolean isPressed() {
		return id==MouseEvent.MOUSE_PRESSED;
	}

    
	// Returns true if the current mouse event is a release
	public boolean isReleased() {
		return id==MouseEvent.MOUSE_RELEASED;
	}
    
    
	// Returns true if the current mouse event is a drag
	public boolean isDragging() {
		return id==MouseEvent.MOUSE_DRAGGED;
	}


	// Returns true if the click count marks the button state 0, button 1 alone
	public boolean isLeftButton() {
		return clickCount==0;
	}

    
	// returns true if the mouse has moved since the last update or press
	public boolean hasMoved() {
		return getDeltaX()!=0||getDeltaY()!=0;
	}

    
	// Returns the change in mouse x since the last update or press
	public int getDeltaX() {
		return x-pressX;
	}

    
	// Returns the change in mouse y since the last update or press
	public int getDeltaY() {
		return y-pressY;
	}

    
	// Returns mouse buttons, keyCode, and modifiers combined
 	public int getCombinedState() {
 		return getButtonBits()|getKeyBits();
 	}
 	
    
 	// Returns the bits of the combined state associated with the mouse buttons
 	public int getButtonBits() {
 		// clickCount fills the top two bits; for example, 2 gives 0x80000000.
 		return clickCount<<30;
 	}

    
 	// Returns the bits of the combined state associated with the keys that are currently down
 	public int getKeyBits() {
 		// The key code starts at bit 4 and the low four modifier bits sit below it; key 65 with
 		// modifiers 1 gives 0x411.
 		return (key<<4)|(modifiers&0xf);
 	}

    
 	// Returns true if the combined state matches the state give
 	public boolean isState(int flags) {
 		return getCombinedState()==flags;
 	}

    
 	// Returns true if the current mouse button state is equivilant to the flags
 	public boolean matchesButtons(int flags) {
 		return getButtonBits()==flags;
 	}

    
 	// Returns true if the key code matches the flags, ignoring the button bits
 	public boolean matchesKey(int flags) {
 		// The shift pair clears the top two bits, so the button part of flags is ignored.
 		return getKeyBits()==(flags<<2>>>2);
 	}
    
}
