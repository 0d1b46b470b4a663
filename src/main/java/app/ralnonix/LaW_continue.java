package app.ralnonix;

// Eigene Klasse je Widget-Art; kind() nennt die Art.
public class LaW_continue extends LaWidgetProvider { @Override protected String kind() { return "continue"; } }
