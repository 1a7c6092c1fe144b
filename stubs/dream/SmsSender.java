package dream;

/**
 * Stand-in for the SMS billing sender (an outside service that is not part of this project). It
 * sends nothing and always answers unpaid: run() ends with sent false, so no charge is unlocked.
 */
public class SmsSender implements Runnable {
    public String messageText;
    public String phoneNumber;
    public boolean finished;
    public boolean sent;
    public boolean ready;

    public void run() {
        sent = false;
        finished = true;
        ready = true;
    }
}
