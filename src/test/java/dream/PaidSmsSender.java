package dream;

/** For the tests alone: a billing sender that answers paid (the stand-in in stubs/ never does). */
public class PaidSmsSender extends SmsSender {
    public void run() {
        sent = true;
        finished = true;
        ready = true;
    }
}
