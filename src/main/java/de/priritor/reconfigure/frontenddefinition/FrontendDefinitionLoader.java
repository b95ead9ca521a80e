package de.priritor.reconfigure.frontenddefinition;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for "loading" (or "parsing") the frontendDefinition (in the form of a JSON document).
 * <p>
 * Certain parts of the JSON document are replaced by either the contents of another file
 * (parts of the form <pre>{@code {"includeFragment" : "someFile"} }</pre>), as one top-level node, or the results of
 * calling {@link DynamicFragmentProvider#provideFragment(String)} (parts of the form
 * <pre>{@code {"includeDynamicFragment" : "someIdentifier"} }</pre>) The matching for the included files is performed
 * via regex.
 * </p>
 */

public class FrontendDefinitionLoader {

    /**
     * Shared across calls; ObjectMapper is thread-safe once configured.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();

    private FrontendDefinitionLoader() {
    }

    /**
     * A Pattern for matching lines of the form
     * <pre>{@code { "includeFragment" : "someFilename" } }</pre>
     */
    public final static Pattern INCLUDE_PATTERN = Pattern.compile("\\{[\\s]*\"includeFragment\"[\\s]*:[\\s]*\"(.*?)\"[\\s]*}");
    public final static Pattern INCLUDE_DYNAMIC_PATTERN = Pattern.compile("\\{[\\s]*\"includeDynamicFragment\"[\\s]*:[\\s]*\"(.*?)\"[\\s]*}");
    public final static Pattern INCLUDE_STRING = Pattern.compile("\\{[\\s]*\"includeFragmentAsString\"[\\s]*:[\\s]*\"(.*?)\"[\\s]*}");
    public final static Pattern INCLUDE_JAVASCRIPT_FUNCTION = Pattern.compile("\\{[\\s]*\"includeJavascriptFunction\"[\\s]*:[\\s]*\"(.*?)\"[\\s]*}");

    public final static Pattern JAVASCRIPT_FUNCTION = Pattern.compile("^\\s*function\\s+([a-zA-Z][a-zA-Z0-9_]*)\\s*\\(([a-zA-Z0-9_, ]*)\\)\\s*\\{\\s*(.*)\\s*}\\s*$", Pattern.DOTALL);

    public static String loadFrontendDefinition(String filename, StringLoader stringLoader, @Nullable DynamicFragmentProvider dynamicFragmentProvider) {
        return loadFrontendDefinition(filename, stringLoader, dynamicFragmentProvider, Collections.emptyMap());
    }

    /**
     * Load the frontendDefinition that starts with a file located at {@code filename} using {@code stringLoader}
     * @param filename the filename of the file to load (the name for accompanying html files may be changed via the
     *                 hashReplacements, see this method's implementation)
     * @param stringLoader a {@link StringLoader}
     * @param dynamicFragmentProvider if not null, used for generating dynamic fragments
     * @param hashReplacements replace occurrences of {@code "#hashReplacement.getKey()#"} by
     *                         {@code hashReplacement.getValue()}.
     * @return a String representing the contains of the complete, parsed frontendDefinition or the error that occurred
     * @throws FrontendDefinitionLoadException
     */
    public static String loadFrontendDefinition(String filename, StringLoader stringLoader, @Nullable DynamicFragmentProvider dynamicFragmentProvider, Map<String, String> hashReplacements) {
        // The root file goes through the same loader as includes but is not added to the seen
        // filenames, so it can include itself once.
        String data = stringLoader.load(filename);
        if (dynamicFragmentProvider == null) {
            dynamicFragmentProvider = new DynamicFragmentProvider.NullDynamicFragmentProvider();
        }
        return doLoadFrontendDefinition(data, stringLoader, new HashSet<>(), dynamicFragmentProvider, new HashSet<>(), hashReplacements);
    }

    /**
     * Expands includes in a fixed order: file fragments, then dynamic fragments, then files as
     * JSON strings, then JavaScript functions. Content brought in by a later pass is not scanned
     * by the earlier passes, so a string or function file is inserted verbatim. Load errors never
     * abort; they become paragraph message fragments in the output.
     */
    private static String doLoadFrontendDefinition(String data, StringLoader stringLoader, Set<String> seenFilenames, DynamicFragmentProvider dynamicFragmentProvider, Set<String> seenDynamicIdentifiers, Map<String, String> hashReplacements) {
        // Hash replacements run again on each recursively included text, so included files see the
        // same substitutions.
        data = replaceHashReplacements(data, hashReplacements);
        // The group (.*?) is reluctant, so two includes on one line are read as separate
        // identifiers.
        Matcher includeMatcher = INCLUDE_PATTERN.matcher(data);
        StringBuffer sbForInclude = new StringBuffer();
        boolean foundIncludes = false;
        while (includeMatcher.find()) {
            foundIncludes = true;
            if (includeMatcher.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found");
            }
            String currentIdentifier = includeMatcher.group(1);
            // Only files on the current include chain are tracked, so a file may appear in sibling
            // branches but a cycle is cut with a message.
            if (seenFilenames.contains(currentIdentifier)) {
                includeMatcher.appendReplacement(sbForInclude, Matcher.quoteReplacement(createMessageFragment("Already seen filename " + currentIdentifier)));
            } else {
                try {
                    String currentData = stringLoader.load(currentIdentifier);
                    if (currentData == null) {
                        includeMatcher.appendReplacement(sbForInclude, Matcher.quoteReplacement(createMessageFragment("Failed to load file " + currentIdentifier)));
                    } else {
                        // A copy per branch keeps siblings from seeing each other's filenames;
                        // only ancestors count.
                        Set<String> currentlySeenFilenames = new HashSet<>(seenFilenames);
                        currentlySeenFilenames.add(currentIdentifier);
                        String dataToReplace = doLoadFrontendDefinition(currentData, stringLoader, currentlySeenFilenames, dynamicFragmentProvider, seenDynamicIdentifiers, hashReplacements);
                        // quoteReplacement stops $ and \ in the content from being read as group
                        // references by appendReplacement.
                        includeMatcher.appendReplacement(sbForInclude, Matcher.quoteReplacement(dataToReplace));
                    }
                } catch (Exception e) {
                    // Catching everything keeps one bad file from losing the whole definition; the
                    // message is inserted instead.
                    includeMatcher.appendReplacement(sbForInclude, Matcher.quoteReplacement(createMessageFragment(e.getMessage())));
                }
            }
        }
        includeMatcher.appendTail(sbForInclude);
        // With no match the buffer holds only the tail, which is equal to data, so the original is
        // reused.
        String dataAfterInclude = foundIncludes ? sbForInclude.toString() : data;
        Matcher includeDynamicMatcher = INCLUDE_DYNAMIC_PATTERN.matcher(dataAfterInclude);
        StringBuffer sbForDynamic = new StringBuffer();
        boolean foundDynamic = false;
        while (includeDynamicMatcher.find()) {
            foundDynamic = true;
            if (includeDynamicMatcher.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found");
            }
            String currentIdentifier = includeDynamicMatcher.group(1);
            if (seenDynamicIdentifiers.contains(currentIdentifier)) {
                includeDynamicMatcher.appendReplacement(sbForDynamic, Matcher.quoteReplacement(createMessageFragment("Already seen fragment identifier " + currentIdentifier)));
            } else {
                String currentData = dynamicFragmentProvider.provideFragment(currentIdentifier);    // never loaded by the FrontendDefinitionLoader itself, so use this dynamic loader
                if (currentData == null) {
                    includeDynamicMatcher.appendReplacement(sbForDynamic, Matcher.quoteReplacement(createMessageFragment("Failed to load dynamic fragment " + currentIdentifier)));
                } else {
                    Set<String> currentlySeenDynamicIdentifiers = new HashSet<>(seenDynamicIdentifiers);
                    currentlySeenDynamicIdentifiers.add(currentIdentifier);
                    // Dynamic fragments pass on the file set unchanged but add their own
                    // identifier, so file and dynamic cycles are tracked separately.
                    String dataToReplace = doLoadFrontendDefinition(currentData, stringLoader, seenFilenames, dynamicFragmentProvider, currentlySeenDynamicIdentifiers, hashReplacements);
                    includeDynamicMatcher.appendReplacement(sbForDynamic, Matcher.quoteReplacement(dataToReplace));
                }
            }
        }
        includeDynamicMatcher.appendTail(sbForDynamic);
        String dataAfterDynamic = foundDynamic ? sbForDynamic.toString() : dataAfterInclude;
        Matcher includeStringMatcher = INCLUDE_STRING.matcher(dataAfterDynamic);
        StringBuffer sbForString = new StringBuffer();
        boolean foundString = false;
        while (includeStringMatcher.find()) {
            foundString = true;
            if (includeStringMatcher.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found for string");
            }
            String currentIdentifier = includeStringMatcher.group(1);
            // Checked against the files of the current chain, though string contents themselves
            // are never expanded.
            if (seenFilenames.contains(currentIdentifier)) {
                includeStringMatcher.appendReplacement(sbForString, Matcher.quoteReplacement(createMessageFragment("Already seen filename " + currentIdentifier)));
            } else {
                try {
                    String currentData = stringLoader.load(currentIdentifier);
                    if (currentData == null) {
                        includeStringMatcher.appendReplacement(sbForString, Matcher.quoteReplacement(createMessageFragment("Failed to load file with string " + currentIdentifier)));
                    } else {
                         // Jackson serialises the file as one quoted JSON string with escaping,
                         // e.g. a line break becomes \n.
                         includeStringMatcher.appendReplacement(sbForString, Matcher.quoteReplacement(objectMapper.writeValueAsString(currentData)));
                    }
                } catch (Exception e) {
                    includeStringMatcher.appendReplacement(sbForString, Matcher.quoteReplacement(createMessageFragment(e.getMessage())));
                }
            }
        }
        includeStringMatcher.appendTail(sbForString);
        String dataAfterString = foundString ? sbForString.toString() : dataAfterDynamic;
        Matcher includeJavascriptFunctionMatcher = INCLUDE_JAVASCRIPT_FUNCTION.matcher(dataAfterString);
        StringBuffer sbForJavascriptFunction = new StringBuffer();
        boolean foundJavascriptFunction = false;
        while (includeJavascriptFunctionMatcher.find()) {
            foundJavascriptFunction = true;
            if (includeJavascriptFunctionMatcher.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found for javascriptFunction");
            }
            String currentIdentifier = includeJavascriptFunctionMatcher.group(1);
            if (seenFilenames.contains(currentIdentifier)) {
                includeJavascriptFunctionMatcher.appendReplacement(sbForJavascriptFunction, Matcher.quoteReplacement(createMessageFragment("Already seen filename " + currentIdentifier)));
            } else {
                try {
                    String currentData = stringLoader.load(currentIdentifier);
                    if (currentData == null) {
                        includeJavascriptFunctionMatcher.appendReplacement(sbForJavascriptFunction, Matcher.quoteReplacement(createMessageFragment("Failed to load file with javascriptFunction " + currentIdentifier)));
                    } else {
                        includeJavascriptFunctionMatcher.appendReplacement(sbForJavascriptFunction, Matcher.quoteReplacement(parseJavascriptFunctionFile(currentData)));
                    }
                } catch (Exception e) {
                    includeJavascriptFunctionMatcher.appendReplacement(sbForJavascriptFunction, Matcher.quoteReplacement(createMessageFragment(e.getMessage())));
                }
            }
        }
        includeJavascriptFunctionMatcher.appendTail(sbForJavascriptFunction);
        return foundJavascriptFunction ? sbForJavascriptFunction.toString() : dataAfterString;
    }

    /**
     * Expects exactly one top-level function, for example "function f(a, b) { return a; }" gives
     * name f, args [a, b] and code "return a;". Anything else becomes a message fragment instead
     * of an exception.
     */
    private static String parseJavascriptFunctionFile(String fileContent) throws IOException {
        Matcher matcher = JAVASCRIPT_FUNCTION.matcher(fileContent);
        if (!matcher.matches()) {
            return createMessageFragment("File does not match Javascript function file format required for automatic parsing. Please check the refapp or docs.");
        } else {
            String name = matcher.group(1).trim();
            // No parameters yield an array with one empty string, since splitting "" returns [""].
            String[] args = matcher.group(2).split("\\s*,\\s*");
            // Group 3 is greedy under DOTALL, so the body runs to the last closing brace before
            // the end of the file.
            String code = matcher.group(3).trim();
            JavascriptFunctionModel javascriptFunctionModel = new JavascriptFunctionModel(name, args, code);
            return objectMapper.writeValueAsString(javascriptFunctionModel);
        }
    }

    /**
     * for each entry {@code key, value} in {@code hashReplacements} the string {@code #key#} is replaced by {@code value}
     * @param data the String to replace the values in
     * @param hashReplacements a map
     * @return the String with the entries from the map replaced
     */
    private static String replaceHashReplacements(String data, Map<String,String> hashReplacements) {
        // Replacements apply in map order, so a value containing another #key# may or may not be
        // replaced again.
        for (Map.Entry<String,String> entry : hashReplacements.entrySet()) {
            String key = "#"+entry.getKey()+"#";
            data = data.replace(key, entry.getValue());
        }
        return data;
    }

    /**
     * content is escaped as a JSON string value.
     */
    private static String createMessageFragment(String content) {
        return "{ \"type\": \"paragraph\",\n" +
                " \"content\": \""+ new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(content))) +"\" }";
    }

}
