/*
 * Stand-in for the SMS billing service that the trial limit asks; billing is not rebuilt.
 * send keeps what it is given and sends nothing; isSuccess answers false (unpaid)
 * unless a test's own call to setSuccess has set it.
 */
public class Verifier {
    private static Verifier instance;
    private String number;
    private String text;
    private boolean success;

    public static Verifier getInstance() {
        if (instance == null) {
            instance = new Verifier();
        }
        return instance;
    }

    public void send(String number, String text) {
        this.number = number;
        this.text = text;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
