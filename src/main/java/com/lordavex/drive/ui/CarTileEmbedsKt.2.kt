package com.lordavex.drive.ui

import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun widgetPickerSheetValue(state: MutableState<List<DashWidget>>): List<DashWidget> = state.value

// -----------------------------------------------------------------------------
// WebView keyboard bridge
// -----------------------------------------------------------------------------
// Typing into a WebView search field works like this:
//   1. Track the last focused input element via a persistent listener
//   2. Use evaluateJavascript to setValue on it
//   3. Use __amniSubmit to fire Enter + form submit for search-bar-like inputs

/**
 * Install a persistent focus tracker once on the loaded page.
 * Safe to call multiple times — idempotent via window flag.
 * Listens in CAPTURE phase so it catches focus even inside shadow DOM components.
 */
private fun installWebInputTracker(wv: WebView?) {
    val view = wv ?: return
    // A null WebView is a no-op. Repeat calls on the same page return early inside the script.
    view.evaluateJavascript(JS_TRACKER_AND_HELPERS, null)
}

/**
 * Best-effort: write [fullText] into the most-recently-focused web input.
 * If no input is found, opens a collapsed search box and retries shortly after.
 */
private fun setWebInputValue(wv: WebView?, fullText: String) {
    val view = wv ?: return
    view.requestFocus()
    // JSONObject.quote turns the text into a quoted and escaped string literal, so quotes or
    // newlines in it stay inside the argument. The helpers are prepended because a new page load
    // clears window and with it the helper functions. If no input is found, one search-opening
    // button is clicked, then one retry runs 220 ms later, with no further attempts.
    val js = """
        $JS_TRACKER_AND_HELPERS
        (function(valStr){
          var el = window.__amniFindTarget();
          if (el) {
            window.__amniSetValue(el, valStr);
          } else if (window.__amniOpenSearchIfCollapsed()) {
            setTimeout(function(){
              var opened = window.__amniFindTarget();
              if (opened) window.__amniSetValue(opened, valStr);
            }, 220);
          }
        })(${JSONObject.quote(fullText)});
    """.trimIndent()
    view.evaluateJavascript(js, null)
}

/**
 * Query submit for tiles where user wants to actually search.
 *  1. Try DOM: find visible/closest input, set value, dispatch JS Enter + form submit,
 *     click any common search button.
 *  2. If no field is found, URL-navigate to the app's search endpoint.
 *  3. If the DOM submit ran, also send a native Enter key press to the view.
 */
private fun submitWebQuery(wv: WebView?, app: WebAppEntry, query: String) {
    val view = wv ?: return
    // After trimming, an empty query still submits, but the script then leaves the field's current
    // value untouched because it only writes when valStr is non-empty.
    val q = query.trim()

    // Gives the WebView view focus before the script focuses an element and before the native
    // Enter events are sent to it.
    view.requestFocus()

    val js = """
        $JS_TRACKER_AND_HELPERS
        (function(valStr){
          var el = window.__amniFindTarget();
          if (el) {
            if (valStr.length > 0) window.__amniSetValue(el, valStr);
            window.__amniSubmit(el);
            return 'OK';
          }
          return 'NONE';
        })(${JSONObject.quote(q)});
    """.trimIndent()

    // The callback receives the script's return value JSON-encoded, e.g. "OK" arrives with its
    // quotes, so it is matched with contains() rather than equality. A null result counts as no
    // field found.
    view.evaluateJavascript(js) { result ->
        val ok = result != null && result.contains("OK")
        // URL navigation needs a non-empty query. With no field and a blank query, nothing
        // happens.
        if (!ok && q.isNotEmpty()) {
            view.loadUrl(app.buildSearchUrl(q))
        } else if (ok) {
            // The native Enter goes to the WebView itself on top of the JS key events and form
            // submit. Any exception from dispatching it is discarded.
            runCatching {
                view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            }
        }
    }
}

/**
 * Injected in front of every script, but the __amniInputReady flag installs the listeners and
 * helpers only once per page. Listeners use the capture phase, and composedPath() lets remember()
 * find an editable element inside open shadow roots. __amniFindTarget prefers the deep active
 * element, then the last remembered input, then the first visible editable match in the document
 * or its shadow roots. __amniSetValue calls the prototype's value setter rather than assigning
 * el.value, then fires input and change.
 */
private const val JS_TRACKER_AND_HELPERS = """
(function(){
  if (window.__amniInputReady) return;
  window.__amniInputReady = true;
  function isEditable(el) {
    if (!el || el.nodeType !== 1) return false;
    var tag = (el.tagName || '').toUpperCase();
    if (tag === 'TEXTAREA') return !el.disabled && !el.readOnly;
    if (tag === 'INPUT') {
      var t = (el.type || 'text').toLowerCase();
      if (['hidden','button','submit','reset','checkbox','radio','file','image','range','color'].indexOf(t) >= 0) return false;
      return !el.disabled && !el.readOnly;
    }
    return !!el.isContentEditable;
  }
  function deepActive() {
    var el = document.activeElement;
    while (el && el.shadowRoot && el.shadowRoot.activeElement) {
      el = el.shadowRoot.activeElement;
    }
    return el;
  }
  function isVisible(el) {
    if (!el || !el.isConnected) return false;
    var r = el.getBoundingClientRect();
    return r.width > 10 && r.height > 8;
  }
  function readVal(el) {
    if (!el) return '';
    if (el.isContentEditable) return (el.textContent || '');
    return el.value != null ? String(el.value) : '';
  }
  function findInRoot(root) {
    var sel = 'input[name="search_query"],input[type="search"],input[type="text"],input[type="email"],input[type="password"],input[type="url"],input:not([type]),textarea,[contenteditable="true"]';
    var list = root.querySelectorAll ? root.querySelectorAll(sel) : [];
    for (var i = 0; i < list.length; i++) {
      if (isEditable(list[i]) && isVisible(list[i])) return list[i];
    }
    var all = root.querySelectorAll ? root.querySelectorAll('*') : [];
    for (var j = 0; j < all.length; j++) {
      if (all[j].shadowRoot) {
        var found = findInRoot(all[j].shadowRoot);
        if (found) return found;
      }
    }
    return null;
  }
  function notifyHost(el) {
    try {
      if (window.__amniHost && window.__amniHost.onFocus) {
        window.__amniHost.onFocus(readVal(el));
      }
    } catch(_){}
  }
  function remember(ev) {
    var path = ev.composedPath ? ev.composedPath() : [ev.target];
    for (var i = 0; i < path.length; i++) {
      if (isEditable(path[i])) {
        window.__amniLastInput = path[i];
        if (ev.type === 'focusin' || ev.type === 'click') notifyHost(path[i]);
        return;
      }
    }
  }
  document.addEventListener('focusin', remember, true);
  document.addEventListener('click', remember, true);
  document.addEventListener('pointerdown', remember, true);
  document.addEventListener('input', remember, true);
  window.__amniFindTarget = function() {
    var a = deepActive();
    if (isEditable(a) && isVisible(a)) {
      window.__amniLastInput = a;
      return a;
    }
    var last = window.__amniLastInput;
    if (last && isEditable(last) && isVisible(last)) {
      try { last.focus(); } catch(_){}
      return last;
    }
    var found = findInRoot(document);
    if (found) {
      window.__amniLastInput = found;
      try { found.focus(); } catch(_){}
      return found;
    }
    return null;
  };
  window.__amniOpenSearchIfCollapsed = function() {
    var btn = document.querySelector('button[aria-label*="Search" i],button.icon-button.topbar-menu-button-avatar-button,ytm-search-box button,[data-testid="search-link"],a[href="/search"]');
    if (btn && isVisible(btn)) {
      try { btn.click(); return true; } catch(_){}
    }
    return false;
  };
  window.__amniSetValue = function(el, fullVal) {
    if (!el) return false;
    try { el.focus(); } catch(_){}
    if (el.isContentEditable) {
      el.textContent = fullVal;
      try { el.dispatchEvent(new InputEvent('input', {bubbles:true, composed:true, inputType:'insertText', data:fullVal})); } catch(_) { el.dispatchEvent(new Event('input', {bubbles:true, composed:true})); }
      return true;
    }
    var proto = el.tagName === 'TEXTAREA' ? window.HTMLTextAreaElement.prototype : window.HTMLInputElement.prototype;
    var setter = Object.getOwnPropertyDescriptor(proto, 'value');
    if (setter && setter.set) setter.set.call(el, fullVal); else el.value = fullVal;
    try { el.setSelectionRange(fullVal.length, fullVal.length); } catch(_){}
    try { el.dispatchEvent(new InputEvent('input', {bubbles:true, composed:true, inputType:'insertText', data:fullVal})); } catch(_) { el.dispatchEvent(new Event('input', {bubbles:true, composed:true})); }
    el.dispatchEvent(new Event('change', {bubbles:true, composed:true}));
    return true;
  };
  window.__amniSubmit = function(el) {
    if (!el) el = window.__amniFindTarget();
    if (!el) return false;
    try { el.focus(); } catch(_){}
    ['keydown','keypress','keyup'].forEach(function(t){
      el.dispatchEvent(new KeyboardEvent(t, {key:'Enter', code:'Enter', keyCode:13, which:13, bubbles:true, composed:true, cancelable:true}));
    });
    if (el.form) {
      try {
        if (el.form.requestSubmit) el.form.requestSubmit(); else el.form.submit();
        return true;
      } catch(_){}
    }
    var sub = document.querySelector('button[type="submit"],button[aria-label*="Search" i],.searchbox-submit-button,ytm-search-box button[type="submit"]');
    if (sub) { try { sub.click(); return true; } catch(_){} }
    return true;
  };
})();
"""
