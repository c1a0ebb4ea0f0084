package com.albetor.somtodo.appwidget;

public class WidgetTodoItem {
    public long _id;
    public String content;
    public long expireTime;
    public boolean isDone;
    public boolean isFavorite;
}
