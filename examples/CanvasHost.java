/*
 * Example host that embeds the game in a window of its own, through the entry points for that
 * case: Game.launchApplet(Canvas) and Game.terminateApplet(). The game draws into the canvas and
 * takes the canvas size once, when it starts.
 *
 * Run from the project root, once the game is compiled:
 *   java -Djava.library.path=/usr/lib/jni:/usr/lib/$(uname -m)-linux-gnu \
 *       -cp target/classes:$(cat target/classpath.txt) examples/CanvasHost.java
 */

import com.torlelia.solarwar.Game;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class CanvasHost {

    public static void main(String[] args) {
        Frame frame = new Frame("Solar War");
        Canvas canvas = new Canvas();
        canvas.setPreferredSize(new Dimension(1024, 768));
        frame.add(canvas);
        frame.setResizable(false);
        frame.pack();

        // launchApplet runs the whole game and returns when it ends, by its own quit or by
        // terminateApplet; the window goes with it.
        Thread game = new Thread(() -> {
            Game.launchApplet(canvas);
            EventQueue.invokeLater(frame::dispose);
        }, "game");

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // The canvas is on screen now, so the game can attach its display to it.
                game.start();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                Game.terminateApplet();
            }
        });
        frame.setVisible(true);
    }
}
