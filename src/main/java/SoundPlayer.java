import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

/**
 * Controls certain sounds.
 */
public final class SoundPlayer
implements SoundListener {
    /** If true, sounds are played */
    public boolean ready;
    /** Array of sounds */
    private Sound[] sounds;
    /** Array of sound data */
    public static byte[][] soundData;

    /**
     * Any failure while loading leaves sounds null; play and stop then fail inside their own
     * catch blocks, so calls become silent no-ops while ready stays true.
     */
    public SoundPlayer() {
        this.ready = true;
        try {
            this.loadSounds();
        } catch (Exception exception) {
        }
    }

    /**
     * Plays a sound.
     * @param index a <code>int</code> value
     * @param volume a <code>int</code> value
     * @param status a <code>int</code> value
     * @param times a <code>int</code> value. How many times to repeat sound
     */
    public final void play(int index, int volume, int status, int times) {

        // Playback happens only when status is 1; stop acts only when status is 0. Any other
        // value does nothing.
        if (this.ready) {
            try {
                if (status == 1) {
                    // An index outside the nine loaded sounds throws and is swallowed.
                    this.sounds[index].setGain(volume);
                    this.sounds[index].play(times);
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     *
     * @param sound a <code>Sound</code> value
     * @param value an <code>int</code> value
     */
    public final void soundStateChanged(Sound sound, int value) {
    }

    /**
     * Stops a sound.
     * @param index a <code>int</code> value
     * @param status a <code>int</code> value
     */
    public final void stop(int index, int status) {
        try {
            if (status == 0) {
                this.sounds[index].stop();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Loads sound data.
     */
    private void loadSounds() {

        // If decoding fails, soundData stays null, and reading its length throws here; the
        // constructor then catches that.
        this.decodeSoundData();
        this.sounds = new Sound[soundData.length];

        for (int i = 0; i < soundData.length; i++) {
            // Each Sound is built from its data and then initialised again with the same data
            // after the listener is attached.
            this.sounds[i] = new Sound(soundData[i], Sound.FORMAT_TONE);
            this.sounds[i].setSoundListener(this);
            this.sounds[i].init(soundData[i], Sound.FORMAT_TONE);
        }
    }

    /**
     * Converts hex to bytes.
     * @param input a <code>String</code> value
     * @return the decoded bytes
     * @exception Exception if an error occurs
     */
    private static byte[] hexToBytes(String input)
    throws Exception {
        // Every byte takes exactly two hex digits, so an odd length cannot be decoded.
        if (input.length() % 2 != 0) {
            throw new Exception("Must be an even number of hex digits");
        }

        byte[] result = new byte[input.length() / 2];
        int value = 0;
        for (int i = 0; i < result.length; i++) {
            String temp = input.substring(i*2, (i*2)+ 2);
            // Integer.parseInt accepts a leading minus sign, so a pair such as "-1" would parse to
            // a negative number unless it is rejected here.
            if (temp.charAt(0) == '-') {
                throw new Exception("Invalid hex digit: -");
            }
            try {
                value = Integer.parseInt(temp, 16);
            } catch (NumberFormatException e) {
                throw new Exception("Invalid hex digits: " + temp);
            }
            // Pairs above 7F wrap to negative bytes through the cast; for example "CA" gives 202,
            // which is stored as -54.
            result[i] = (byte)value;
        }

        return result;
    }

    /**
     * Decodes sound data.
     */
    private static void decodeSoundData() {
        try {

            byte[] array1 = hexToBytes(
            "024A3A5525B9D1C9BC04004120CAE5886C8A2284964289208A126C8508588A2CC24C22C4" +
            "966289112410A2C822449621B28000");
            byte[] array2 = hexToBytes(
            "024A3A5931BD91A5B99C04000F20CAE4804406C06C2000");
            byte[] array3 = hexToBytes(
            "024A3A515185B1AC04000D1ECAE6A0A27000"); 
            byte[] array4 = hexToBytes(
            "024A3A5905D1D1858DAC04000D20CAE6A06A06A000"); 
            byte[] array5 = hexToBytes(
            "024A3A4D21A5D004000D22CAEA27035000"); 
            byte[] array6 = hexToBytes(
            "024A3A510D85CDD004001720CAE6604205205E06206606A06E0000"); 
            byte[] array7 = hexToBytes(
            "024A3A5131BDCD9404001D20CAEA2C822424822849B61861661261B40000");
            byte[] array8 = hexToBytes(
            "024A3A4D5DA5B804001B20CAEA28849B214417419290428C9000");
            byte[] array9 = hexToBytes(
            "024A3A590985D1D1B19404000B1ECAE612612000");

            // The order of this array sets the index that play and stop take, from 0 to 8.
            soundData = new byte[][] {
                array1, array2, array3, array4, array5,
                array6, array7, array8, array9
            };

        } catch (Exception e) {
            System.out.println("Sound not supported");
        }
    }
}
