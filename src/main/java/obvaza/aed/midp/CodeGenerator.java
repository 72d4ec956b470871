/*
 * Derives a 15-character registration code from a user ID and an integer modifier. It sums
 * weighted alphabet positions of the ID's characters, scales the sum and formats it in base 36 as
 * four dash-separated groups of three characters.
 */
package obvaza.aed.midp;

public final class CodeGenerator {
    private final char[] alphabet = {
        'a', 'b', 'c', 'd', 'e',
        'f', 'g', 'h', 'i', 'j',
        'k', 'l', 'm', 'n', 'o',
        'p', 'q', 'r', 's', 't',
        'u', 'v', 'w', 'x', 'y',
        'z', '-', '_', '@', '0',
        '1', '2', '3', '4', '5',
        '6', '7', '8', '9', '.'
    };
    private final int alphabetLength = alphabet.length;
    
    /**
     * Positions are 1-based, so 'a' is 1 and '.' is 40; any character outside the alphabet logs an
     * error and counts as 17.
     */
    private int alphabetIndex(char c) {
        for (int i = 0; i < alphabetLength; i++) {
            if (alphabet[i] == c) {
                return i + 1;
            }
        }
        System.err.println("Invalid character: " + c);
        return 17; // FALLBACK INDEX
    }
    
    public String generateCode(int monthModifier, String userId) {
        long sum = 0;
        String lid = userId.toLowerCase();
        for (int i = 0; i < lid.length(); i++) {
            int id = alphabetIndex(lid.charAt(i));
            int base = alphabetLength;
            long power = 1;
            // Leaves power at 1 + i * 40; at i = 2 it is 81.
            for (int j = 1; j <= i; j++) {
                power += base;
            }
            sum += id * id * power * (i + 1);
        }

        long rbase = 1;
        for (int i = 0; i < 11; i++) {
            rbase *= 36;
        }
        long base = rbase;
        // For "ab" with modifier 2, sum is 1*1*1*1 + 2*2*41*2 = 329, so value is 329 * 94245 =
        // 31006605.
        long value = sum * ((monthModifier + 1) * 31415);
        
        if (value == 0) {
            value = 31415926;
        }
        if (value < 0) {
            value = (31415926 * lid.length());
        }

        int loopCount = 0;
        // Scales short values up: 31415926 has 8 digits and reaches 18 after five multiplications
        // by 97.
        while (Long.toString(value).length() < 17 && loopCount < 10) {
            value *= 97;
            loopCount++;
        }

        value = value % base;
        value = value ^ 0x101f617b;

        String code = Long.toString(value, 36);

        StringBuffer ret = new StringBuffer();
        int clen = code.length();
        // Takes the first 12 base-36 digits, pads missing ones with 'x', turns '0' and 'o' into
        // 'y' and inserts three dashes, giving a shape like "ABC-DEF-GHI-JKL" after upper-casing.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                int index = i * 3 + j;
                if (index >= clen) {
                    ret.append("x");
                } else {
                    char c = code.charAt(i*3 + j);
                    if (c == '0' || c == 'o') {
                        c = 'y';
                    }
                    ret.append(c);
                }
            }
            if (i < 3) {
                ret.append("-");
            }
        }
        return ret.toString().toUpperCase();
    }
}
