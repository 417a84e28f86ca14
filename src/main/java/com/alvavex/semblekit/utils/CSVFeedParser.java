/*
 * Feed parser that turns CSV text into Articles. The first row is read as a header, and each later
 * row becomes one Article whose extras map column names to cell values. Empty input and read
 * errors both give an empty list.
 */
package com.alvavex.semblekit.utils;

import android.text.TextUtils;
import android.util.Log;

import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.parser.Parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;

public class CSVFeedParser extends Parser {
    private final static String TAG = "CSVFeedParser";
    private final CSVFormat mFormat;

    public CSVFeedParser(char delimiter) {
        // The caller chooses the delimiter, for example a semicolon; the header row supplies the
        // keys that record.toMap uses.
        this.mFormat = CSVFormat.DEFAULT
                .withDelimiter(delimiter)
                .withFirstRecordAsHeader();
    }

    @Override
    public List<Article> parse(String resource) {
        // Null or empty text returns at once, without creating a parser.
        if (TextUtils.isEmpty(resource))
            return Collections.emptyList();

        List<Article> items = Collections.emptyList();

        StringReader reader = new StringReader(resource);
        CSVParser parser = null;

        try {
            parser = new CSVParser(reader, mFormat);
            items = new ArrayList<>((int) parser.getRecordNumber());

            // Example with a semicolon delimiter: the rows title;link then A;B give one Article
            // with extras title=A and link=B.
            for (CSVRecord record : parser) {
                Article article = new Article();
                Map<String, String> map = record.toMap();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    article.putExtra(entry.getKey(), entry.getValue());
                }
                // items was reassigned to an ArrayList above, so adding here never touches the
                // immutable empty list.
                items.add(article);
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to parse: " + e, e);
            // A failure part-way through drops any rows already read and returns an empty list.
            items = Collections.emptyList();
        } finally {
            // closeQuietly ignores null and close errors, so this step also runs when the parser
            // constructor threw.
            IOUtils.closeQuietly(parser);
            IOUtils.closeQuietly(reader);
        }

        return items;
    }
}
