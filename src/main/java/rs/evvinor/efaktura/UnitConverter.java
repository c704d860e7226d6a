/*
 * Maps free-text unit names to UBL unit codes by matching them against fixed alias lists, and
 * falls back to H87 when nothing matches.
 */
package rs.evvinor.efaktura;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnitConverter {

    private static class Entry{
        /**
         * Aliases must be stored in lowercase with no surrounding spaces, because only the input
         * is lowercased and trimmed before the comparison.
         */
        private String[] options;
        private String value;

        public Entry(String[] options, String value) {
            this.options = options;
            this.value = value;
        }

        private boolean containsOption(String option){
            boolean result = false;
            // Null or empty input never matches. Input made only of spaces is trimmed to empty and
            // also matches nothing.
            if(option == null || option.equals(""))
                return false;

            option = option.toLowerCase().trim();
            for(int i=0; i<options.length && !result; i++){
                if(option.equals(options[i]))
                    result = true;
            }
            return result;
        }

        private String getValue() {
            return value;
        }
    }

    /**
     * Entries are checked in insertion order, and the first entry with a matching alias wins.
     */
    private static final List<Entry> UNITS = new ArrayList<>();
    static{
        UNITS.add(new Entry(new String[]{"kom"},"H87"));
        UNITS.add(new Entry(new String[]{"kg"},"KGM"));
        UNITS.add(new Entry(new String[]{"km"},"KMT"));
        UNITS.add(new Entry(new String[]{"g","gr","grm","gram"},"GRM"));
        UNITS.add(new Entry(new String[]{"m","met","metar"},"MTR"));
        UNITS.add(new Entry(new String[]{"l","li","lit","litar"},"LTR"));
        UNITS.add(new Entry(new String[]{"t","ton","tona"},"TNE"));
        UNITS.add(new Entry(new String[]{"m2"},"MTK"));
        UNITS.add(new Entry(new String[]{"m3"},"MTQ"));
        UNITS.add(new Entry(new String[]{"min"},"MIN"));//minute
        UNITS.add(new Entry(new String[]{"h","sat"},"HUR"));//hour
        UNITS.add(new Entry(new String[]{"d","dan"},"DAY"));//day
        UNITS.add(new Entry(new String[]{"mes","mesec"},"MON"));//month
        UNITS.add(new Entry(new String[]{"god"},"ANN"));//year
        UNITS.add(new Entry(new String[]{"kwh"},"KWH"));
    }


    /**
     * For example, " KG " becomes kg and maps to KGM, while null, empty or unknown text such as
     * box falls back to H87. Every call prints the mapping to standard output.
     */
    public static String convert(String value){
        String result = null;
        Iterator<Entry> iterator = UNITS.iterator();
        while (iterator.hasNext() && result == null){
            Entry next = iterator.next();
            if(next.containsOption(value))
                result = next.getValue();
        }
        result = result != null ? result : "H87";
        System.out.println("UnitConverter: " + value + " -> " + result);
        return result;
    }
}
