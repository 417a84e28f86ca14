// Stand-in for PkRSS's Parser.
package com.pkmmte.pkrss.parser;

import com.pkmmte.pkrss.Article;

import java.util.List;

public abstract class Parser {
    public abstract List<Article> parse(String rssStream);
}
