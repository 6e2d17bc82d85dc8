// Stand-in for the IAB Open Measurement SDK service script (omsdk-v1.js), which no registry serves. The real script
// measures the creative for verification vendors; this one only marks the page as measured.
(function () {
  window.omidServiceLoaded = true;
})();
