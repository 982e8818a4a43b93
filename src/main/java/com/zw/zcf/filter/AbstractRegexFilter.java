/*
 * Filter that applies doFilter only to elements whose getFilterRegex text is found by at least one
 * configured pattern; unmatched elements pass with true. With no patterns, doFilter decides for
 * every element.
 */
package com.zw.zcf.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Description: 正则表达式过滤器
 */
public abstract class AbstractRegexFilter<T> implements IFilter<T> {
    
    private ThreadLocal<List<Pattern>> regexListLocal;
    private String[] regexes;
    
    public AbstractRegexFilter(String... regexes){
        initRegex(regexes);
    }
    
    private void initRegex(String... regexes){
        this.regexes = regexes;
        // Each thread compiles its own Pattern list from regexes on its first get.
        regexListLocal = new ThreadLocal<List<Pattern>>(){
            @Override
            public List<Pattern> initialValue() {
                List<Pattern> regexList = new ArrayList<Pattern>();
                for(String regex : AbstractRegexFilter.this.regexes){
                    regexList.add(Pattern.compile(regex));
                }
                return regexList;
            }
        }; 
    }

    @Override
    public boolean filter(T t) {
        if(regexListLocal.get().size() == 0){
            return doFilter(t);
        }
        for (Pattern p : regexListLocal.get()) {
            // getFilterRegex is called again for every pattern tried.
            if (p.matcher(getFilterRegex(t)).find()) {
                return doFilter(t);
            }
        }
        return true;
    }
    
    protected abstract boolean doFilter(T t);
    protected abstract String getFilterRegex(T t);
}
