/** The stand-ins' HTTPS servers run in the tests' JVM, which Robolectric's Conscrypt mode breaks. */
@ConscryptMode(ConscryptMode.Mode.OFF)
package app.rio.player;

import org.robolectric.annotation.ConscryptMode;
