package com.lordavex.drive.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

// --- JavaScript that tracks, fills and submits editable inputs in a web page (Kotlin raw string: no ${} placeholders) ---

private const val WEB_INPUT_TRACKER_JS = """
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

/** Dash keyboard host for embeds; null when none is provided. */
val LocalDashKeyboard: ProvidableCompositionLocal<DashKeyboardHost?> =
    compositionLocalOf { null }

/** Makes [spec] the active dash keyboard while [enabled]; returns false when no host is provided. */
@Composable
fun BindDashKeyboard(enabled: Boolean, spec: DashKeyboardSpec): Boolean {
    // With no host, the method returns before setting up either effect, so nothing is written and
    // nothing needs cleanup on dispose.
    val host = LocalDashKeyboard.current ?: return false
    LaunchedEffect(enabled, spec.preview, spec.voiceStatus, spec.placeholder, spec.enterLabel) {
        // Runs after composition whenever enabled or a shown field of spec changes, so the host
        // always holds the newest preview and labels. Fields outside these keys, including id, do
        // not re-run it. Disabling clears the host only if it still holds this id, so turning one
        // embed off never drops another embed's keyboard that took over meanwhile.
        if (enabled) host.active = spec else if (host.active?.id == spec.id) host.active = null
    }
    // Keyed only on id, so disposal runs when the caller leaves composition or switches to a spec
    // with another id. Changes to the shown fields alone never trigger a release.
    DisposableEffect(spec.id) {
        onDispose {
            // The lambda holds the spec from when the effect started, so on an id change the old
            // id is checked and released. The id test keeps a newer owner in place when this one
            // leaves composition.
            if (host.active?.id == spec.id) host.active = null
        }
    }
    // True only means a host exists. The spec may still be inactive while enabled is false or
    // before the launched effect has run.
    return true
}
