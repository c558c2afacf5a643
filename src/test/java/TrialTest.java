/*
 * Plays a new game until the trial limit shows the payment screen (127) and checks that play goes
 * on only once the billing stub reports paid. waitForPaymentScreen allows two minutes and accepts
 * a tick count within 5 of 200.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// The trial limit: 200 ticks into a new game the payment screen asks the SMS billing.
public class TrialTest {

    private static void waitForPaymentScreen() {
        GameDriver.titleEntry(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the payment screen", new GameDriver.Check() {
            public boolean ok() {
                return GameDriver.screen() == 127;
            }
        }, 120000);
        assertEquals(200, GameCanvas.instance.trialTicks, 5);
    }

    @Test
    public void paymentScreenHoldsUntilTheBillingAnswersPaid() {
        // While unpaid, neither SOFT_LEFT nor FIRE leaves the payment screen.
        Verifier.getInstance().setSuccess(false);
        waitForPaymentScreen();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.assertScreen(127);
        assertFalse(GameCanvas.instance.paid);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.assertScreen(127);
        // Once paid, SOFT_LEFT returns to the map screen.
        Verifier.getInstance().setSuccess(true);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.assertScreen(1);

        waitForPaymentScreen();
        // SOFT_RIGHT leaves the payment screen for the title.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.assertScreen(11);
    }
}
